/*
 * Picks the image shown for a file entry in an ImageView and passes the results of thumbnail loads
 * to one registered callback. setIcon first sets a folder icon or a default icon from the file
 * name, cancels the loader's request for that view, then asks the shared FileIconLoader for a
 * thumbnail for pictures, videos and APKs. When a picture or video thumbnail is not returned at
 * once, the optional frame view is kept in a static map keyed by the image view and shown later in
 * onIconLoadFinished. One instance is created lazily, and its loader is registered with
 * DownloadThumbnailTask when that instance is built.
 */
package com.nornevik.wp.localfile;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import bnu.box.R;

import com.nornevik.lib.downloadthumbnail.DownloadThumbnailTask;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.util.FileType;

import java.util.HashMap;

public class FileIconHelper implements FileIconLoader.IconLoadFinishListener {

    private static final String LOG_TAG = "FileIconHelper";

    private static FileIconHelper mInstance = null;

    private FileIconLoader mIconLoader;

    private IconLoadFinish mCallBack;

    /**
     * Maps an image view to the frame to show once its thumbnail arrives; entries are removed in
     * onIconLoadFinished or by clear().
     */
    private static HashMap<ImageView, ImageView> imageFrames = new HashMap<ImageView, ImageView>();

    /**
     * Synchronized, so concurrent first calls still create only one helper and register only one
     * loader listener.
     */
    public static synchronized FileIconHelper getInstance() {
        if (mInstance == null) {
            mInstance = new FileIconHelper();
        }
        return mInstance;
    }

    private FileIconHelper() {
        Context context = Nornevik.getInstance().getApplicationContext();
        mIconLoader = new FileIconLoader(context, this);
        DownloadThumbnailTask.getInstance().addListener(mIconLoader);
    }

    /**
     * Holds one callback at a time; a new call replaces the old one, and null stops all
     * forwarding.
     */
    public void setIconLoadCallback(IconLoadFinish iconloadCallback) {
        mCallBack = iconloadCallback;
    }

    public void setIcon(LoadIconFileInfo fileInfo, ImageView fileImage, ImageView fileImageFrame) {
        String filePath = fileInfo.filePath;
        long fileId = fileInfo.dbId;
        int type = fileInfo.type;
        String gcid = fileInfo.gcid;

        FileCategoryHelper.FileCategory fc = FileCategoryHelper.getCategoryFromPath(filePath);

        boolean set = false;

        // Hidden first so a reused view does not keep a frame from its previous file; it is shown
        // again only after a thumbnail loads.
        if (fileImageFrame != null) {
            fileImageFrame.setVisibility(View.GONE);
        }

        // Folder icons apply only to directories in the file list; a dirType other than 0, 1 or 2
        // falls back to the icon chosen from the file name.
        if (fileInfo.type == LoadIconFileInfo.TYPE_KANBOXLIST && fileInfo.IsDir) {
            // 设置目录图标
            switch (fileInfo.dirType) {
                case 0: // normal folder
                    fileImage.setImageResource(R.drawable.kb_ic_folder);
                    break;
                case 1: // shared folder
                    fileImage.setImageResource(Common.checkFileWritableRight(fileInfo.writable) ? R.drawable.folder_share
                            : R.drawable.folder_share_readable);
                    break;
                case 2: // back entry
                    fileImage.setImageResource(R.drawable.folder_back);
                    break;
                default:
                    int resId1 = FileType.getIconFromFileName(filePath);
                    fileImage.setImageResource(resId1);
                    break;
            }
        } else {
            // For the preview type, no default icon is set, and the view keeps whatever image it
            // had.
            if (fileInfo.type != LoadIconFileInfo.TYPE_PREVIEWIMAGE) {
                // 先设置一个默认的图标
                int resId = FileType.getIconFromFileName(filePath);
                fileImage.setImageResource(resId);
            }

        }
        // 控制图标显示
        mIconLoader.cancelRequest(fileImage);
        // Only Video, Picture and Apk try a thumbnail; every other category keeps the icon already
        // set, so set is true.
        switch (fc) {
            case Video:
            case Picture:
                // A video in the file list never loads a thumbnail and keeps the icon set above.
                if (fc == FileCategoryHelper.FileCategory.Video && type == LoadIconFileInfo.TYPE_KANBOXLIST) {
                    set = true;
                } else {
                    // A true result shows the frame and reports success at once, without waiting
                    // for onIconLoadFinished.
                    set = mIconLoader.loadIcon(fileImage, filePath, fileId, type, gcid, fc);
                    if (set) {
                        if (fileImageFrame != null) {
                            fileImageFrame.setVisibility(View.VISIBLE);
                        }
                        onIconLoadFinish(fileImage, fileId);

                    } else {
                        // On false, a generic picture or video drawable is shown, except for
                        // preview images, and the frame is saved to be shown when the load
                        // finishes.
                        if (fileInfo.type != LoadIconFileInfo.TYPE_PREVIEWIMAGE) {
                            fileImage.setImageResource(
                                    fc == FileCategoryHelper.FileCategory.Picture ? R.drawable.image
                                            : R.drawable.video);
                        }
                        if (fileImageFrame != null) {
                            imageFrames.put(fileImage, fileImageFrame);
                        }
                        // Marked as set so the file-name icon at the end does not replace the
                        // placeholder.
                        set = true;
                    }
                }
                break;

            case Apk:
                // If loadIcon returns false, the check below puts back the file-name icon.
                set = mIconLoader.loadIcon(fileImage, filePath, fileId, type, gcid, fc);
                break;

            default:
                set = true;
                break;
        }

        if (!set) {
            int resId = FileType.getIconFromFileName(filePath);
            fileImage.setImageResource(resId);
        }
    }

    @Override
    public void onIconLoadFinished(ImageView view, FileIconLoader.FileId fileId) {
        // Shows the frame saved in setIcon, if any, and removes the entry so the view starts clean
        // on its next use.
        ImageView imageFrame = imageFrames.get(view);
        if (imageFrame != null) {
            imageFrame.setVisibility(View.VISIBLE);
            imageFrames.remove(view);
        }
        onIconLoadFinish(view, fileId.mId);
    }

    @Override
    public void onIconLoadFailure(ImageView view, FileIconLoader.FileId fileId) {
        // On failure the frame stays hidden and its map entry is left as it is; only the callback
        // is told.
        if (mCallBack != null) {
            mCallBack.onIconLoadFailure(view, fileId.mId);
        }
    }

    private void onIconLoadFinish(ImageView imageView, long dbid) {
        if (mCallBack != null) {
            mCallBack.onIconLoadFinish(imageView, dbid);
        }
    }

    public interface IconLoadFinish {
        public void onIconLoadFinish(ImageView imageView, long dbid);

        public void onIconLoadFailure(ImageView imageView, long dbid);
    }


    /**
     * Drops all saved frames and clears the loader.
     */
    public void clear() {
        imageFrames.clear();
        mIconLoader.clear();
    }

}
