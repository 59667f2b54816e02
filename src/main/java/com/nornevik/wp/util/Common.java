/*
 * Adds app-level helpers to the library Common for opening local files and URLs and for checking
 * the network. openFile does its work on a new thread. It checks that the file exists, copies an
 * apk to a fixed temp file, and starts an ACTION_VIEW activity from the application context with
 * the MIME type from FileType. Failures come back to the user as toasts through the app handler.
 * canOpenFile builds the same view intent and asks the package manager whether any activity can
 * handle it. getBackupServerPath returns null for every file type.
 */
package com.nornevik.wp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.Nornevik;

import java.io.File;
import java.util.List;

public class Common extends com.nornevik.lib.util.Common {

    public static String getBackupServerPath(int fileType) {
        return null;
    }

    public static void openFile(final String filePath, final Context ctx) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null or empty path is ignored without a toast.
                if (filePath != null && filePath.length() > 0) {
                    try {
                        File openFile = new File(filePath);
                        if (openFile.exists()) {
                            // prepareOpen
                            openFile = prepareOpen(openFile);
                            Intent intent = new Intent();
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from the application context rather than from an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(openFile),
                                    FileType.getMIMEType(filePath));
                            Nornevik.getInstance().getApplicationContext()
                                    .startActivity(intent);
                        } else {
                            Nornevik.getInstance().getNornevikHandler()
                                    .sendToastMsg(R.string.local_file_inexistence);
                        }
                    } catch (Exception e) {
                        Nornevik.getInstance().getNornevikHandler()
                                .sendToastMsg(R.string.open_file_err);
                    }
                }
            }
        }).start();

    }

    private static File prepareOpen(File openFile) {
        // apk 文件先复制到临时目录下的 temp.apk
        File resFile = null;

        String sExt = FileType.getFileType(openFile.getPath());

        // Only the exact extension "apk" is copied; every other file is opened in place.
        if (sExt.equals("apk")) {
            File dirFile = new File(Const.PATH_DIR_TEMP);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            // Every apk opens through the same temp.apk, and an existing copy is deleted first, so
            // each open replaces the previous copy.
            resFile = new File(Const.PATH_DIR_TEMP + "/temp.apk");
            if (resFile.exists()) {
                resFile.delete();
            }

            copy(openFile, resFile);

        } else {
            resFile = openFile;
        }

        return resFile;
    }

    public static boolean canOpenFile(String filePath, Context ctx) {
        boolean sCanOpenFile = false;
        Intent sIntent = new Intent();
        sIntent.setAction(android.content.Intent.ACTION_VIEW);
        sIntent.setDataAndType(Uri.fromFile(new File(filePath)),
                FileType.getMIMEType(filePath));

        try {
            List<ResolveInfo> mApps = ctx.getPackageManager()
                    .queryIntentActivities(sIntent, 0);
            // True if at least one activity resolves the intent. An exception leaves the result
            // false.
            if (mApps.size() > 0) {
                sCanOpenFile = true;
            } else {
                sCanOpenFile = false;
            }
        } catch (Exception e) {
        }
        return sCanOpenFile;
    }

    public static void openUrl(Context ctx, String url) {
        // Unlike openFile, this runs on the caller's thread, adds no task flag and starts the
        // activity through ctx. A null url does nothing.
        if (url != null) {
            Intent sIntent = new Intent(android.content.Intent.ACTION_VIEW);
            sIntent.setData(Uri.parse(url));
            ctx.startActivity(sIntent);
        }
    }

    public static boolean checkNetWorkStateWithToast(Context ctx) {
        // When disconnected, a toast is shown and false is returned, so callers only need to check
        // the result.
        if (!AppInitializer.getInstance().getNetworkStatus().isConnected()) {
            Nornevik.getInstance().getNornevikHandler()
                    .sendToastMsg(R.string.net_connect_unlink);
            return false;
        } else {
            return true;
        }
    }
}
