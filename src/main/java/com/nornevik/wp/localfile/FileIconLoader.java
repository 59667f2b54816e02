package com.nornevik.wp.localfile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.nornevik.lib.downloadthumbnail.DownloadThumbnailTask;
import com.nornevik.lib.downloadthumbnail.ThumbnailDownloadListener;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.localfile.FileCategoryHelper.FileCategory;
import com.nornevik.wp.util.Common;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads file icons on a background HandlerThread and applies them to views on the main thread. The
 * image cache is static, so all loader instances share it.
 */
public class FileIconLoader implements Handler.Callback, ThumbnailDownloadListener {

	private static final String LOADER_THREAD_NAME = "FileIconLoader";

	/**
	 * A soft cache for image thumbnails.
	 */
	private static final ConcurrentHashMap<String, ImageHolder> mImageCache = new ConcurrentHashMap<String, ImageHolder>();

	/**
	 * A map from ImageView to the corresponding photo ID. Please note that this
	 * photo ID may change before the photo loading request is started.
	 */
	private final ConcurrentHashMap<ImageView, FileId> mPendingRequests = new ConcurrentHashMap<ImageView, FileId>();

	/**
	 * Icon load finish call back
	 */
	private IconLoadFinishListener iconLoadListener;

	/**
	 * Message for Load item Icon sent to UI thread
	 */
	private static final int MESSAGE_REQUEST_LOADING = 1;

	/**
	 * Message for Load Icon Finish sent to UI thread
	 */
	private static final int MESSAGE_ICON_LOADED = 2;

	/**
	 * Given Context
	 */
	private final Context mContext;

	/**
	 * Handler for messages sent to the UI thread.
	 */
	private final Handler mMainThreadHandler = new Handler(this);

	private LoaderThread mLoaderThread;

	/**
	 * A flag indicating whether the image loading is paused.
	 */
	private boolean mPaused;

	/**
	 * A flag indicating whether the we have started to load images.
	 */
	private boolean mLoadingRequested;

	public FileIconLoader(Context context, IconLoadFinishListener l) {
		mContext = context;
		this.iconLoadListener = l;
	}

	/**
	 * Load item icon
	 * 
	 * @param view
	 *            future container of icon
	 * @param path
	 *            item path
	 * @param id
	 *            item database id
	 * @param type
	 *            item icon type, one of the LoadIconFileInfo TYPE_* values
	 * @param gcid
	 *            item gcid
	 * @param category
	 *            item category
	 * @return Image in cache flag
	 */
	public boolean loadIcon(ImageView view, String path, long id, int type,
			String gcid, FileCategory category) {
		boolean loaded = loadCachedIcon(view, path, gcid, type, category);
		if (loaded) {
			// A hit drops any older request for this recycled view, so a later background pass
			// cannot overwrite the icon just set.
			mPendingRequests.remove(view);
		} else {
			FileId p = new FileId(path, id, type, gcid, category);
			// Replaces any earlier request for the same view.
			mPendingRequests.put(view, p);
			if (!mPaused) {
				requestLoading();
			}
		}
		return loaded;
	}

	/**
	 * Cancel Icon Load Request
	 * 
	 * @param view
	 *            future container of icon
	 */
	public void cancelRequest(ImageView view) {
		FileId fileId = mPendingRequests.get(view);
		if (fileId != null) {
			mPendingRequests.remove(view);
			// Dropping the cache entry means the next loadIcon starts with a fresh NEEDED holder
			// and a retry count of zero.
			mImageCache.remove(getImageCacheKey(fileId.mPath, fileId.mgcid,
					fileId.mType, fileId.mCategory));
			DownloadThumbnailTask
					.getInstance()
					.cancelDownloadThumbnailTask(
							fileId.mPath,
							getNornevikThumbnailType(fileId.mType),
							getImageCacheKey(fileId.mPath, fileId.mgcid,
									fileId.mType, fileId.mCategory));
		}
	}

	/**
	 * Size type passed to thumbnail loading, download and cancel. The same mapping must be used
	 * for all three, or a cancel will not match its download.
	 */
	private int getNornevikThumbnailType(int type) {
		switch (type) {
		case LoadIconFileInfo.TYPE_KANBOXLIST:
			return 4;
		case LoadIconFileInfo.TYPE_PREVIEWIMAGE:
			return 2;
		case LoadIconFileInfo.TYPE_OTHER:
		default:
			return 0;
		}
	}

	private ImageHolder getCacheImageHolder(String path, String gcid, int type,
			FileCategory category) {
		ImageHolder holder = mImageCache.get(getImageCacheKey(path, gcid, type,
				category));
		return holder;
	}

	/**
	 * Only pictures of the list and preview types get distinct keys, e.g. path "/sd/a.jpg", gcid
	 * "ab", type 2 gives "/sd/a.jpgab2". Every other case, including video, is keyed by path
	 * alone.
	 */
	private String getImageCacheKey(String path, String gcid, int type,
			FileCategory category) {
		String sflag = path;
		if (category == FileCategory.Picture
				&& (type == LoadIconFileInfo.TYPE_KANBOXLIST || type == LoadIconFileInfo.TYPE_PREVIEWIMAGE)) {
			sflag = path + gcid + type;
		}
		return sflag;
	}

	/**
	 * Check item image holder in cache
	 * 
	 * @param view
	 *            future container of icon
	 * @param path
	 *            item path
	 * @param gcid
	 *            item gcid
	 * @param type
	 *            item icon type, one of the LoadIconFileInfo TYPE_* values
	 * @param category
	 *            item category
	 * @return true if item image is in cache
	 */
	private boolean loadCachedIcon(ImageView view, String path, String gcid,
			int type, FileCategory category) {
		ImageHolder holder = getCacheImageHolder(path, gcid, type, category);
		if (holder == null) {
			// A miss creates a NEEDED holder for the loader thread. Categories other than Picture,
			// Video and Apk get no holder and are never loaded.
			holder = ImageHolder.create(category);
			if (holder != null) {
				mImageCache.put(
						getImageCacheKey(path, gcid, type, category), holder);
			}
		} else if (holder.state == ImageHolder.LOADED) {
			// A finished load with no image counts as not loaded, so processLoadedIcons can retry
			// it or give up.
			if (holder.isNull())
				return false;
			// The image is already cached, so set it synchronously.
			return holder.setImageView(view);
		}

		return false;
	}

	/**
	 * Get item image database id
	 * 
	 * @param path
	 *            item path
	 * @param isVideo
	 *            item type
	 * @return database id
	 */
	public long getDbId(String path, boolean isVideo) {
		// Returns the MediaStore _ID whose DATA column equals the path exactly, or 0 when there is
		// no row or no cursor.
		Uri uri = isVideo ? MediaStore.Video.Media.getContentUri("external")
				: MediaStore.Images.Media.getContentUri("external");
		String selection = MediaStore.Images.Media.DATA + "=?";
		String[] selectionArgs = { path };
		String[] cols = new String[] { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };
		ContentResolver mContentResolver = mContext.getContentResolver();
		Cursor c = mContentResolver
				.query(uri, cols, selection, selectionArgs, null);
		long id = 0;
		if (c != null) {
			if (c.moveToNext()) {
				id = c.getLong(0);
			}
			c.close();
		}
		return id;
	}

	/**
	 * Stops loading images, kills the image loader thread and clears all
	 * caches.
	 */
	public void stop() {
		// Pausing first makes messages already queued on the main thread do nothing. The loader
		// stays paused until resume() is called.
		pause();

		if (mLoaderThread != null) {
			mLoaderThread.quit();
			mLoaderThread = null;
		}

		clear();
	}

	public void clear() {
		mPendingRequests.clear();
		mImageCache.clear();
		DownloadThumbnailTask.getInstance().stopDownloadTask();
	}

	/**
	 * Temporarily stops loading images.
	 */
	public void pause() {
		mPaused = true;
	}

	/**
	 * Resumes loading images.
	 */
	public void resume() {
		mPaused = false;
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Sends a message to the UI thread to load requested images, unless such
	 * a request is already pending.
	 */
	private void requestLoading() {
		if (!mLoadingRequested) {
			// Merges repeated requests into one message. The flag is reset when that message is
			// handled.
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	/**
	 * Holder of a loaded image and its loading state.
	 * 
	 */
	private static abstract class ImageHolder {

		/**
		 * The image needs to be loaded.
		 */
		public static final int NEEDED = 0;

		/**
		 * The image is being loaded.
		 */
		public static final int LOADING = 1;

		/**
		 * Loading of the image has finished.
		 */
		public static final int LOADED = 2;

		/**
		 * Reloads so far after a LOADED result could not be shown. Checked before incrementing, so
		 * the fifth failed display reports failure.
		 */
		int loadCount;
		/**
		 * Moves NEEDED, then LOADING, then LOADED, or back to NEEDED for another attempt.
		 */
		int state;

		public static ImageHolder create(FileCategory category) {
			ImageHolder holder = null;
			switch (category) {
			case Picture:
			case Video:
				holder = new BitmapHolder();
				break;
			case Apk:
				holder = new DrawableHolder();
				break;
			default:
				break;
			}
			return holder;
		}

		public abstract boolean setImageView(ImageView v);

		public abstract boolean isNull();

		/**
		 * Save images in ImageHolder according to its type.
		 * 
		 * @param image
		 *            Bitmap or Drawable
		 */
		public abstract void setImage(Object image);
	}

	private static class BitmapHolder extends ImageHolder {
		SoftReference<Bitmap> bitmapRef;

		@Override
		public boolean setImageView(ImageView v) {
			// The bitmap may have been reclaimed by the garbage collector. Returning false sends
			// the request back for a reload. Call only when isNull() is false.
			if (bitmapRef.get() == null) {
				return false;
			}
			v.setImageBitmap(bitmapRef.get());
			return true;
		}

		@Override
		public boolean isNull() {
			return bitmapRef == null;
		}

		@Override
		public void setImage(Object image) {
			bitmapRef = image == null ? null : new SoftReference<Bitmap>(
					(Bitmap) image);
		}
	}

	private static class DrawableHolder extends ImageHolder {
		SoftReference<Drawable> drawableRef;

		@Override
		public boolean setImageView(ImageView v) {
			// The drawable may have been reclaimed. Returning false sends the request back for a
			// reload. Call only when isNull() is false.
			if (drawableRef.get() == null) {
				return false;
			}
			v.setImageDrawable(drawableRef.get());
			return true;
		}

		@Override
		public boolean isNull() {
			return drawableRef == null;
		}

		@Override
		public void setImage(Object image) {
			drawableRef = image == null ? null : new SoftReference<Drawable>(
					(Drawable) image);
		}
	}

	private class LoaderThread extends HandlerThread implements Handler.Callback {
		private static final int MICRO_KIND = 3;
		private Handler mLoaderThreadHandler;

		public LoaderThread() {
			super(LOADER_THREAD_NAME);
		}

		/**
		 * Sends a message to this thread to load requested images.
		 */
		public void requestLoading() {
			if (mLoaderThreadHandler == null) {
				// Created on first use, once the thread has been started so that getLooper() has a
				// looper to return.
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		/**
		 * Receives the above message, loads images, then sends a message to the
		 * main thread to process them.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			// The main thread may add or remove requests during this loop. ConcurrentHashMap
			// iteration tolerates that.
			Iterator<FileId> iterator = mPendingRequests.values().iterator();
			while (iterator.hasNext()) {
				FileId sfileId = iterator.next();
				ImageHolder sholder = getCacheImageHolder(sfileId.mPath,
						sfileId.mgcid, sfileId.mType, sfileId.mCategory);
				if (sholder != null && sholder.state == ImageHolder.NEEDED) {
					// Marking LOADING keeps views that share one cache key from loading the same
					// image twice.
					sholder.state = ImageHolder.LOADING;
					boolean sLoadImageFinish = true;
					switch (sfileId.mCategory) {
					case Picture:
					case Video:
						if (sfileId.mType == LoadIconFileInfo.TYPE_KANBOXLIST
								|| sfileId.mType == LoadIconFileInfo.TYPE_PREVIEWIMAGE) {
							// load nornevik wp thumbnail
							Bitmap sBitmap = loadLocalThumbnail(sfileId.mgcid,
									getNornevikThumbnailType(sfileId.mType));
							if (sBitmap != null) {
								sholder.setImage(sBitmap);
							} else {
								if (Common.checkNetWorkState()) {
									// The download result arrives later through DownloadThmbnail,
									// so the holder must not become LOADED here.
									sLoadImageFinish = false;
									downloadNornevikThumbnail(
											sfileId.mPath,
											getNornevikThumbnailType(sfileId.mType),
											getImageCacheKey(sfileId.mPath,
													sfileId.mgcid,
													sfileId.mType,
													sfileId.mCategory));
									sholder.state = ImageHolder.NEEDED;
								}
							}
						} else {
							// load android local thumbnail
							boolean isVideo = sfileId.mCategory == FileCategory.Video;
							// An id of 0 means unknown. It is looked up once and stored in the
							// FileId.
							if (sfileId.mId == 0) {
								sfileId.mId = getDbId(sfileId.mPath, isVideo);
							}
							if (sfileId.mId == 0) {
								Log.info(LOADER_THREAD_NAME,
										"Fail to get dababase id for:"
												+ sfileId.mPath);
							}
							Bitmap bitmap = isVideo ? getVideoThumbnail(sfileId.mId)
									: getImageThumbnail(sfileId.mId);
							sholder.setImage(bitmap);
						}
						break;
					case Apk:
						Drawable icon = AndroidUtils.getApkIcon(mContext,
								sfileId.mPath);
						sholder.setImage(icon);
						break;
					default:
						// do nothing
						break;
					}
					// Store the resolved image in the cache
					if (sLoadImageFinish) {
						sholder.state = ImageHolder.LOADED;
					}
					// Puts the holder back under its key even if clear() or cancelRequest()
					// removed the entry during loading.
					mImageCache.put(
							getImageCacheKey(sfileId.mPath, sfileId.mgcid,
									sfileId.mType, sfileId.mCategory), sholder);
				}
			}
			// Sent even when nothing was loaded, so the main thread always re-checks pending
			// views.
			mMainThreadHandler.sendEmptyMessage(MESSAGE_ICON_LOADED);
			return true;
		}

		private Bitmap getImageThumbnail(long id) {
			return MediaStore.Images.Thumbnails.getThumbnail(
					mContext.getContentResolver(), id, MICRO_KIND, null);
		}

		private Bitmap getVideoThumbnail(long id) {
			return MediaStore.Video.Thumbnails.getThumbnail(
					mContext.getContentResolver(), id, MICRO_KIND, null);
		}

		/**
		 * 加载本地缓存的缩略图
		 * 
		 * @param gcid
		 * @param sizeType
		 *            thumbnail size type
		 * @return img
		 */
		private Bitmap loadLocalThumbnail(String gcid, int sizeType) {
			return NornevikContent.Thumbnail.loadThumbnail(mContext, gcid, sizeType);
		}

		private void downloadNornevikThumbnail(String path, int sizeType,
				String iconloaderkey) {
			DownloadThumbnailTask.getInstance().addDownloadThumbnailTask(path,
					sizeType, iconloaderkey);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_REQUEST_LOADING: {
			// Cleared before dispatch so that requests made while the loader is busy queue another
			// pass.
			mLoadingRequested = false;
			if (!mPaused) {
				if (mLoaderThread == null) {
					mLoaderThread = new LoaderThread();
					mLoaderThread.start();
				}

				mLoaderThread.requestLoading();
			}
			return true;
		}

		case MESSAGE_ICON_LOADED: {
			// When paused, loaded images stay cached, and resume() triggers another pass that
			// applies them.
			if (!mPaused)
				processLoadedIcons();
			return true;
		}
		}
		return false;
	}

	/**
	 * Processes requests on the main thread.
	 */
	private void processLoadedIcons() {
		Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
		while (iterator.hasNext()) {
			ImageView view = iterator.next();
			FileId sfileId = mPendingRequests.get(view);
			boolean loaded = loadCachedIcon(view, sfileId.mPath,
					sfileId.mgcid, sfileId.mType, sfileId.mCategory);
			if (loaded) {
				iterator.remove();
				iconLoadListener.onIconLoadFinished(view, sfileId);
			} else {
				ImageHolder sImageHolder = getCacheImageHolder(sfileId.mPath,
						sfileId.mgcid, sfileId.mType, sfileId.mCategory);
				if (sImageHolder != null
						&& sImageHolder.state == ImageHolder.LOADED) {
					if (sImageHolder.loadCount > 3) {
						iconLoadListener.onIconLoadFailure(view, sfileId);
						// Removes the view directly rather than through the iterator. This is
						// allowed for ConcurrentHashMap. It also resets the cache entry for a
						// later attempt.
						cancelRequest(view);
						continue;
					}
					sImageHolder.loadCount++;
					sImageHolder.state = ImageHolder.NEEDED;
				}
			}
		}
		// Keeps scheduling passes until every pending view is loaded or given up.
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Listener interface for icon loading results
	 */
	public interface IconLoadFinishListener {

		/**
		 * Call On Icon Load Finished
		 * 
		 * @param view
		 *            Icon view
		 * @param fileId
		 *            Icon id
		 */
		public void onIconLoadFinished(ImageView view, FileId fileId);

		/**
		 * Call On Icon Load Failure
		 * 
		 * @param view
		 *            Icon view
		 * @param fileId
		 *            Icon id
		 */
		public void onIconLoadFailure(ImageView view, FileId fileId);
	}

	/**
	 * File id for loading icon
	 * 
	 */
	public static class FileId {
		public String mPath;
		/**
		 * Zero means unknown. The loader thread fills it in from MediaStore.
		 */
		public long mId;
		public FileCategory mCategory;
		public int mType;
		public String mgcid;

		public FileId(String path, long id, int type, String gcid,
				FileCategory category) {
			mPath = path;
			mId = id;
			mCategory = category;
			mType = type;
			mgcid = gcid;
		}
	}

	@Override
	public void DownloadThmbnail(boolean success, String key) {
		// Only keys with exactly three comma-separated fields are handled, and the third is looked
		// up as the cache key. If the holder has since been removed, the result is ignored.
		if (key != null) {
			String[] skey = key.split(",");
			if (skey != null && skey.length == 3) {
				ImageHolder sholder = mImageCache.get(skey[2]);
				if (sholder != null) {
					if (success) {
						// On success, the next loader pass reads the newly stored local thumbnail.
						// On failure, LOADED with no image makes processLoadedIcons count a retry.
						sholder.state = ImageHolder.NEEDED;
						requestLoading();
					} else {
						sholder.state = ImageHolder.LOADED;
						mMainThreadHandler
								.sendEmptyMessage(MESSAGE_ICON_LOADED);
					}
				}
			}
		}
	}
}
