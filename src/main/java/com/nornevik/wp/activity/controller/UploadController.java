/*
 * Builds upload tasks from a list of local files supplied by the caller, then hands them to the
 * upload service in two background steps. loadData starts LoadSyncTask, which asks the callback
 * for an UploadInfo and fills mUploadTasks and mCoverTasks. Its onPostExecute chains into
 * addUploadTask, whose task drops or keeps the overwrite candidates and submits the remaining
 * tasks, after which onUploadControllerDone receives the result. A shared mCancel flag, checked
 * between steps, stops the chain.
 */
package com.nornevik.wp.activity.controller;

import android.net.Uri;
import android.os.AsyncTask;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.PackageUtil;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.util.Common;

import java.io.File;
import java.util.ArrayList;

public class UploadController {
	/**
	 * Batch size: larger lists go to the service in slices of at most this many tasks.
	 */
	private static final int MAX_UPLOADTASK = 200;
	/**
	 * Threshold in bytes (1 MiB) above which an upload over mobile data sets mGprsHint.
	 */
	public static final int GPRS_SIZE = 1024 * 1024;
	/**
	 * Tasks whose server file already exists, always a subset of mUploadTasks; both background
	 * tasks share these lists.
	 */
	private ArrayList<NornevikContent.Task> mCoverTasks;
	private ArrayList<NornevikContent.Task> mUploadTasks;
	private LoadSyncTask mLoadSyncTask;
	private AddTaskAsyncTask mAddTaskAsyncTask;
	private UploadCallback mUploadCallback;
	private boolean mCancel;

	public interface UploadCallback {
		public UploadInfo onUploadControllerLoadData();

		public void onUploadControllerEndLoadData(UploadResultInfo result);

		public void onUploadControllerDone(UploadResultInfo result);
	}

	public static class UploadInfo {
		public static final int FILE_TYPE_NORMAL = 1;
		public static final int FILE_TYPE_APK = 2;
		/**
		 * Local file paths; a null array makes uploadFile fail immediately.
		 */
		public String[] mUploadFilePath;
		public String mServerPath;
		public String mServerChildPath;
		/**
		 * For FILE_TYPE_APK, the server file name is built from the package label and version name
		 * instead of the local name.
		 */
		public int mFileType = FILE_TYPE_NORMAL;
		public int mSource;
	}

	public UploadController(UploadCallback callback) {
		mUploadCallback = callback;
		mUploadTasks = new ArrayList<NornevikContent.Task>();
		mCoverTasks = new ArrayList<NornevikContent.Task>();
	}

	/**
	 * Only one load runs at a time. Returns false while a previous load, cancelled or not, has not
	 * finished.
	 */
	public synchronized boolean loadData() {
		if (mLoadSyncTask == null) {
			mCancel = false;
			mUploadTasks.clear();
			mCoverTasks.clear();
			mLoadSyncTask = new LoadSyncTask();
			mLoadSyncTask.execute();

			return true;
		}

		return false;
	}

	/**
	 * Returns false while a previous add is still pending. mSuccess is reset before the task runs,
	 * and resultInfo.mCover decides whether overwrite candidates are kept.
	 */
	public synchronized boolean addUploadTask(UploadResultInfo resultInfo) {
		if (mAddTaskAsyncTask == null) {
			resultInfo.mSuccess = false;
			mAddTaskAsyncTask = new AddTaskAsyncTask();
			mAddTaskAsyncTask.execute(resultInfo);
		} else {
			return false;
		}

		return true;
	}

	public synchronized void cancel() {
		// Running tasks stop at their next mCancel check and clear their own references when they
		// finish, so a new load can start once the previous one has ended.
		mCancel = true;
	}

	/**
	 * Returns true only when at least one new task was built. Missing files are skipped silently,
	 * empty files set mExistNullFile, and files that already have a task for their destination set
	 * mExistAddedTask. Each remaining file becomes a task, and it is also listed for overwrite
	 * when its node id is already in the file table.
	 */
	boolean uploadFile(UploadInfo sUploadInfo, UploadResultInfo sLoadResultInfo) {
		String[] sFilePaths = sUploadInfo.mUploadFilePath;
		String sDirPath = sUploadInfo.mServerChildPath;
		String sServerPath = sUploadInfo.mServerPath;

		if (sFilePaths == null) {
			return false;
		}

		if (!mCancel) {

			NornevikContent.StatisticesLog.insertUploadByAction(
					sUploadInfo.mSource, sFilePaths.length);

			long totalSize = 0L;
			boolean existAddedTask = false;
			boolean existNullFile = false;

			mCoverTasks = new ArrayList<NornevikContent.Task>();
			mUploadTasks = new ArrayList<NornevikContent.Task>();
			// Example: a server path of /docs with child photos gives /docs/photos; /docs/ with no
			// child gives /docs/.
			String currServerPath = sServerPath
					+ (sServerPath.endsWith("/") ? "" : "/")
					+ (sDirPath == null ? "" : sDirPath);
			for (String path : sFilePaths) {
				if (mCancel) {
					return false;
				}
				File sFile = new File(path);
				if (!sFile.exists()) {
					continue;
				}
				if (sFile.length() == 0) {
					existNullFile = true;
					continue;
				}

				String sPath;
				String fileName = sFile.getName();
				if (sUploadInfo.mFileType == UploadInfo.FILE_TYPE_APK) {
					PackageUtil.AppSnippet sapp = PackageUtil.getAppSnippet(Nornevik
							.getInstance().getApplicationContext(),
							Uri.parse(path));

					sPath = Common.getFileFullPath(currServerPath, sapp.label
							+ sapp.versionName + ".apk");
				} else {
					sPath = Common.getFileFullPath(currServerPath, fileName);
				}

				// Node ids are fingerprints of the destination path, so existing tasks and files
				// are matched by where the file goes, not by where it comes from.
				String sNodeId = Common.computeFingerprint(sPath);
				if (NornevikContent.Task.taskExist(Nornevik.getInstance()
						.getApplicationContext(), sNodeId, false)) {
					existAddedTask = true;
					continue;
				}

				NornevikContent.Task sTask = new NornevikContent.Task();
				sTask.mSource = sUploadInfo.mSource;
				sTask.nodeID = sNodeId;
				sTask.parentNodeID = Common.computeFingerprint(currServerPath);
				sTask.taskType = 1;
				sTask.fileName = fileName;
				sTask.filePath = sFile.getParent();

				sTask.fileLength = sFile.length();
				sTask.lastModifyDate = sFile.lastModified();
				sTask.dateTime = System.currentTimeMillis();

				sTask.serverPath = sPath;
				sTask.state = 1;

				if (mCancel) {
					return false;
				}
				mUploadTasks.add(sTask);
				totalSize += sFile.length();

				if (NornevikContent.File.fileExist(Nornevik.getInstance()
						.getApplicationContext(), sTask.nodeID)) {
					if (mCancel) {
						return false;
					}
					mCoverTasks.add(sTask);
				}
			}

			sLoadResultInfo.mExistAddedTask = existAddedTask;
			sLoadResultInfo.mExistNullFile = existNullFile;

			if (mCancel) {
				return false;
			}

			if (mUploadTasks.size() == 0) {
				return false;
			}

			// network states above 1 are treated as mobile data
			boolean is3G = false;
			if (AppInitializer.getInstance().getNetworkStatus().getNetWorkState() > 1) {
				is3G = true;
			}

			// Example: two files of 600 KiB each total 1,228,800 bytes, which is above GPRS_SIZE,
			// so the hint is set on mobile data.
			if (is3G && totalSize > GPRS_SIZE) {
				sLoadResultInfo.mGprsHint = true;
			}

			sLoadResultInfo.mUploadCount = mUploadTasks.size();
			sLoadResultInfo.mCoverCount = mCoverTasks.size();
			sLoadResultInfo.mCover = (sLoadResultInfo.mCoverCount > 0);
			return true;
		}

		return false;
	}

	/**
	 * Returns false when cancelled or when no service is available; with no tasks it returns true
	 * and leaves mUploadCount at 0.
	 */
	boolean startUploadTask(UploadResultInfo sResultInfo) {
		if (mCancel) {
			return false;
		}
		if (mUploadTasks != null && mUploadTasks.size() > 0) {
			if (NornevikServiceManager.getInstance().getNornevikService() == null) {
				return false;
			}
			ArrayList<NornevikContent.Task> slist = mUploadTasks;
			int sSize = slist.size();
			// Example: 450 tasks are sent as 200, 200 and then 50, taken from the end of the list
			// backwards.
			if (sSize > MAX_UPLOADTASK) {
				while (true) {
					ArrayList<NornevikContent.Task> sTask = new ArrayList<NornevikContent.Task>();
					for (int i = 0; i < MAX_UPLOADTASK && sSize > 0; i++) {
						sSize--;
						sTask.add(slist.get(sSize));
					}
					if (NornevikServiceManager.getInstance().getNornevikService() != null) {
						NornevikServiceManager.getInstance().getNornevikService()
								.addUploadTask(sTask);
					}
					if (sSize <= 0)
						break;
				}
			} else {
				if (NornevikServiceManager.getInstance().getNornevikService() != null) {
					NornevikServiceManager.getInstance().getNornevikService()
							.addUploadTask(slist);
				}
			}
			sResultInfo.mUploadCount = slist.size();
		}

		return true;
	}

	public class UploadResultInfo {
		public boolean mCover;
		public int mCoverCount;
		public int mUploadCount;
		public boolean mExistAddedTask;
		public boolean mExistNullFile;
		public boolean mGprsHint;
		public boolean mSuccess;
	}

	class LoadSyncTask extends AsyncTask<String, Void, UploadResultInfo> {

		@Override
		protected UploadResultInfo doInBackground(String... params) {
			UploadResultInfo sLoadResultInfo = new UploadResultInfo();
			UploadInfo sUploadInfo = mUploadCallback
					.onUploadControllerLoadData();

			sLoadResultInfo.mSuccess = uploadFile(sUploadInfo, sLoadResultInfo);

			return sLoadResultInfo;
		}

		@Override
		protected void onPostExecute(UploadResultInfo result) {
			// Cleared before chaining, so a new loadData can start once this one ends.
			mLoadSyncTask = null;
			if (!mCancel) {
				addUploadTask(result);
			}
		}

	}

	class AddTaskAsyncTask extends
			AsyncTask<UploadResultInfo, Void, UploadResultInfo> {

		@Override
		protected UploadResultInfo doInBackground(UploadResultInfo... params) {
			UploadResultInfo sUploadResultInfo = params[0];

			UploadResultInfo sResultInfo = new UploadResultInfo();

			if (!mCancel) {
				// When the caller declines overwriting, overwrite candidates are removed from the
				// upload list; either way the cover list is emptied.
				if (!sUploadResultInfo.mCover) {
					int length = mCoverTasks.size();
					for (int i = 0; i < length; i++) {
						mUploadTasks.remove(mCoverTasks.get(i));
					}
					mCoverTasks.clear();
				} else {
					mCoverTasks.clear();
				}
			}

			if (!mCancel) {
				sResultInfo.mSuccess = startUploadTask(sResultInfo);
			}

			return sResultInfo;
		}

		@Override
		protected void onPostExecute(UploadResultInfo result) {
			mAddTaskAsyncTask = null;
			if (!mCancel) {
				mUploadCallback.onUploadControllerDone(result);
			}
		}

	}

}
