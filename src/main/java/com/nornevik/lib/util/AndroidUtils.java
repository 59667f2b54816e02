/*
 * Static helpers for external-storage checks, filters deciding which files to list, splitting of
 * file names and paths, display formatting of sizes and dates, dip/pixel conversion and AsyncTask
 * cancellation. Only the public MIME set is shared mutable state. shouldShowFile rebuilds its
 * excluded prefixes from getSdDirectory and makePath on each call.
 */
package com.nornevik.lib.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.nornevik.lib.PackageUtil;

import java.io.File;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class AndroidUtils {
    /**
     * Filled by the initializer of an anonymous HashSet subclass; lookups are exact, so
     * "text/plain; charset=utf-8" is not found.
     */
    public static HashSet<String> sDocMimeTypesSet = new HashSet<String>() {
        {
            add("text/plain");
            add("application/pdf");
            add("application/msword");
            add("application/vnd.ms-excel");
            add("application/vnd.ms-excel");
        }
    };
    public static String sZipFileMimeType = "application/zip";
    private static String ANDROID_SECURE = "/mnt/sdcard/.android_secure";

    public static boolean isNormalFile(String fullName) {
        return !fullName.equals(ANDROID_SECURE);
    }

    /**
     * True only when the device id equals the literal; a null id gives false because equals is
     * called on the literal.
     */
    public static boolean isSimulator(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        if ("000000000000000".equals(deviceId)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * A null element throws NullPointerException on unboxing, and the collection must not change
     * during the copy.
     */
    public static long[] toPrimitiveLongArray(Collection<Long> collection) {
        long[] ret = new long[collection.size()];
        int i = 0;
        for (Long value : collection) {
            ret[i++] = value;
        }
        return ret;
    }

    public static boolean isSDCardMounted() {
        return Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Truncates toward zero: 3 dip at density 1.5 is 4.5, giving 4 px.
     */
    public static int dipToPx(int dip, Context context) {
        return (int) (dip * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Same truncation, so round trips can drift: 5 px at density 1.5 gives 3 dip, which maps back
     * to 4 px.
     */
    public static int pxToDip(int px, Context context) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    public static void cancelTaskInterrupt(AsyncTask<?, ?, ?> task) {
        cancelTask(task, true);
    }

    /**
     * Null and FINISHED tasks are skipped; the flag decides whether a running worker thread is
     * interrupted.
     */
    public static void cancelTask(AsyncTask<?, ?, ?> task, boolean mayInterruptIfRunning) {
        if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
            task.cancel(mayInterruptIfRunning);
        }
    }

    public static boolean isSDCardReady() {
        return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    public static String formatDateString(Context context, long time) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        Date date = new Date(time);
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    /**
     * Uses 1024-based units and the default locale. 1536 gives "1.5 K" and 157286400 gives "150
     * M", since K and M values above 100 drop the decimal; anything below 1024, negatives
     * included, prints as whole bytes.
     */
    public static String convertStorage(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        float f;
        if (size >= gb) {
            return String.format("%.1f G", (float) size / gb);
        } else if (size >= mb) {
            f = (float) size / mb;
            return String.format(f > 100 ? "%.0f M" : "%.1f M", f);
        } else if (size >= kb) {
            f = (float) size / kb;
            return String.format(f > 100 ? "%.0f K" : "%.1f K", f);
        } else
            return String.format("%d B", size);
    }

    private static String[] SysFileDirs = {
        "miren_browser/imagecaches"
    };

    public static boolean shouldShowFile(String path) {
        File file = new File(path);
        return shouldShowFile(file);
    }

    /**
     * Rejects null, hidden and dot-prefixed names, then hides any path whose string starts with
     * the storage root joined to a SysFileDirs entry.
     */
    public static boolean shouldShowFile(File file) {
        if ((file == null) || file.isHidden() || file.getName().startsWith(".")) {
            return false;
        }
        String sdFolder = getSdDirectory();
        for (String s : SysFileDirs) {
            if (file.getPath().startsWith(makePath(sdFolder, s))) {
                return false;
            }
        }
        return true;
    }

    public static String getSdDirectory() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Adds a separator only if path1 lacks one: "/sdcard" or "/sdcard/" with "a" both give
     * "/sdcard/a". A lone separator as path2 returns path1 unchanged.
     */
    public static String makePath(String path1, String path2) {
        if (((path2.length() == 1) && path2.endsWith(File.separator))) {
        } else {
            if (path1.endsWith(File.separator)) {
                path1 += path2;
            } else {
                path1 = path1 + File.separator + path2;
            }
        }
        return path1;
    }

    /**
     * @param context
     * @param apkPath : /mnt/sdcard/downloadfile/test.apk
     * @return icon of the apk, or null if it cannot be read
     */
    public static Drawable getApkIcon(Context context, String apkPath) {
        PackageUtil.AppSnippet sapp = PackageUtil.getAppSnippet(context, Uri.parse(apkPath));
        if ((sapp == null) || (sapp.icon == null))
            return null;
        return sapp.icon;
    }

    /**
     * Takes the text after the last dot: "a.tar.gz" gives "gz", and a name with no dot gives the
     * empty string.
     */
    public static String getExtFromFilename(String filename) {
        int dotPosition = filename.lastIndexOf('.');
        if (dotPosition != -1) {
            return filename.substring(dotPosition + 1, filename.length());
        }
        return "";
    }

    /**
     * Takes the text before the last dot: "a.tar.gz" gives "a.tar", and a name with no dot gives
     * the empty string, not the name.
     */
    public static String getNameFromFilename(String filename) {
        int dotPosition = filename.lastIndexOf('.');
        if (dotPosition != -1)
            return filename.substring(0, dotPosition);
        return "";
    }

    /**
     * Splits on '/', not File.separator; both "/a.txt" and a path with no slash give the empty
     * string.
     */
    public static String getPathFromFilepath(String filepath) {
        int pos = filepath.lastIndexOf('/');
        if (pos != -1)
            return filepath.substring(0, pos);
        return "";
    }

    /**
     * A bare name with no slash gives the empty string rather than itself.
     */
    public static String getNameFromFilepath(String filepath) {
        int pos = filepath.lastIndexOf('/');
        if (pos != -1)
            return filepath.substring(pos + 1);
        return "";
    }

    public enum SortMethod {
        name,
        size,
        date,
        type,
    }
}
