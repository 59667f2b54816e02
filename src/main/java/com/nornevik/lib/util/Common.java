/*
 * Static helpers that keep no state except the cached channel number. Many catch their own
 * exceptions, log them through Log and return null, false, 0 or an empty string instead of
 * throwing. Every digest here goes through byteArrayToHexString, so hashes come out as upper-case
 * hex. Several helpers read app-wide objects from AppInitializer or NorneVikApp, so those must be
 * set up before the helpers are called.
 */
package com.nornevik.lib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

// Shared helpers: server paths, hashes, device and package facts, files, formatting, checks.
public class Common {
    private static final String TAG = "Common";
    private static final String DEFAULT_CHANNEL_NO = "10000";
    /**
     * Null until the first getChannelNo, then kept for the life of the process.
     */
    private static String sChannelNo;

    /**
     * ("/", "a") gives "/a", ("/a", "b") gives "/a/b" and (null, "root") gives "root".
     */
    public static String getFileFullPath(String parentPath, String fileName) {
        // The endsWith check avoids a double slash, as with ("/", "a").
        if (parentPath == null) {
            return fileName;
        }
        return parentPath.endsWith("/") ? parentPath + fileName : parentPath + "/" + fileName;
    }

    /**
     * "/a/b" gives "/a"; "/a" and a path without '/' give "/".
     */
    public static String getParentPathFromPath(String path) {
        // No slash (-1) and a leading-only slash (0) both fall to "/"; for example "a" and "/a"
        // give "/".
        int pos = path.lastIndexOf('/');
        return pos <= 0 ? "/" : path.substring(0, pos);
    }

    /**
     * Like getFileName, but the root "/" gives "/".
     */
    public static String getFileNameFromPath(String path) {
        return path.equals("/") ? path : getFileName(path);
    }

    public static String getFileName(String path) {
        // With no slash, -1 + 1 = 0 returns the whole string, while a trailing slash such as "/a/"
        // gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Stable key of a server path (upper-case SHA-1 hex of its UTF-8 bytes).
     */
    public static String computeFingerprint(String path) {
        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run; null
            // can still come back from encryption.
            return encryption("SHA-1", path.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Upper-case hex digest of data, or null when the algorithm is unknown.
     */
    public static String encryption(String algorithm, byte[] data) {
        try {
            return byteArrayToHexString(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            Log.error(TAG, "encryption " + algorithm, e);
            return null;
        }
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The masks undo sign extension. For byte 0xAB (-85), (b >> 4) & 0xf is 10, giving
            // 'A', and b & 0xf is 11, giving 'B'.
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        // Reads two characters per byte, so an odd trailing character is dropped; "FF" parses to
        // 255 and casts to byte -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * SHA-1 (40 hex) of the bytes from start to end of the file; null when it cannot be read.
     */
    public static String getFile4MCID(File file, long start, long end) {
        RandomAccessFile raf = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            raf = new RandomAccessFile(file, "r");
            // Hashes end - start bytes from offset start, for example 0 and 65536 for the first 64
            // KiB. If end is not above start, the loop is skipped and the digest of no data is
            // returned.
            raf.seek(start);
            byte[] buffer = new byte[64 * 1024];
            long left = end - start;
            while (left > 0) {
                // The min stops the last read at end; the cast is safe because the value is at
                // most 65536.
                int read = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                // A file that ends before end gives null rather than a digest of fewer bytes.
                if (read == -1) {
                    return null;
                }
                digest.update(buffer, 0, read);
                left -= read;
            }
            return byteArrayToHexString(digest.digest());
        } catch (Exception e) {
            Log.error(TAG, "getFile4MCID", e);
            return null;
        } finally {
            closeQuietly(raf);
        }
    }

    public static String getFileMD5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return byteArrayToHexString(digest.digest());
        } catch (Exception e) {
            Log.error(TAG, "getFileMD5", e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The register check code: MD5 hex of imei followed by the channel.
     */
    public static String getCheckCode(String imei, String channelNo) throws NoSuchAlgorithmException {
        // getBytes() uses the platform's default charset.
        return byteArrayToHexString(MessageDigest.getInstance("MD5").digest((imei + channelNo).getBytes()));
    }

    /**
     * One id per upload action.
     */
    public static String getAid() {
        // A random UUID without dashes: 32 lower-case hex characters, so the result is not stable
        // across calls.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getThumbnailLocalPath(Context context, String gcid, int type) {
        // Builds localCacheDir/thumbnail/<gcid>/<type>.jpg; the file is neither checked nor made
        // here.
        return AppInitializer.getInstance().localCacheDir + "/thumbnail/" + gcid + "/" + type + ".jpg";
    }

    /**
     * Signs in again on a new thread with the stored login name and password, and saves the new
     * session.
     */
    public static void autoLogin() {
        // Runs off the caller's thread and reports nothing back; any failure is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserInfo userInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
                    if (!userInfo.isLogin()) {
                        return;
                    }
                    UserInfo result = NornevikClientHttpApi.getInstance().login(userInfo.getloginName(),
                            userInfo.getUserPassword(),
                            getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext()));
                    // The preference is saved only when the server answers with errno 0.
                    if (result != null && result.getErrno() == 0) {
                        AppInitializer.getInstance().getUserInfoPreference().save();
                    }
                } catch (Exception e) {
                    Log.error(TAG, "autoLogin", e);
                }
            }
        }).start();
    }

    public static boolean checkNetWorkState() {
        return AppInitializer.getInstance().getNetworkStatus().isConnected();
    }

    public static boolean isAppRunningOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The process list can be null, and it is fetched a second time for the loop.
        if (am.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.processName.equals(context.getPackageName())) {
                // The first process with this package name decides the answer.
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static int getSoftwareVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // A missing package entry gives 0, and the name below gives "".
            return 0;
        }
    }

    public static String getSoftwareVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device id, or "" when the device gives none.
     */
    public static String getIMEI(Context context) {
        try {
            // getDeviceId can throw SecurityException without the phone-state permission; that
            // case also gives "".
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMEI() {
        return getIMEI(NorneVikApp.getInstance().getApplicationContext());
    }

    public static String getPhoneNumber(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The channel cached in Const.FILE_CHANNEL_NO; the default is written there when it has none.
     */
    public static String getChannelNo(Context context) {
        // After the first call the file is not read again, so later changes to it go unseen until
        // restart.
        if (sChannelNo == null) {
            File file = new File(Const.FILE_CHANNEL_NO);
            String channel = null;
            try {
                if (file.exists()) {
                    InputStream in = new FileInputStream(file);
                    // The whole file is read with one read call; Math.max turns the -1 from an
                    // empty file into a zero-length string.
                    byte[] data = new byte[(int) file.length()];
                    int read;
                    try {
                        read = in.read(data);
                    } finally {
                        in.close();
                    }
                    channel = new String(data, 0, Math.max(read, 0)).trim();
                }
                // An empty or whitespace-only file also falls back to the default and is
                // overwritten.
                if (channel == null || channel.length() == 0) {
                    channel = DEFAULT_CHANNEL_NO;
                    // Without mounted storage the default is used but not written, so a later
                    // process looks for the file again.
                    if (isSDCardAvailable()) {
                        file.getParentFile().mkdirs();
                        OutputStream out = new FileOutputStream(file);
                        out.write(channel.getBytes());
                        out.close();
                    }
                }
            } catch (Exception e) {
                Log.error(TAG, "getChannelNo", e);
                // Any I/O failure caches the default as well.
                channel = DEFAULT_CHANNEL_NO;
            }
            sChannelNo = channel;
        }
        return sChannelNo;
    }

    /**
     * The first IPv4 address that is not loopback, else the loopback one, else null.
     */
    public static String getLocalIpAddress() {
        String ip = null;
        try {
            // If the interface list is null, Collections.list throws; the catch logs it and null
            // is returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        // Keeps the last IPv4 address seen, so a loopback address is returned only
                        // when no other exists.
                        ip = address.getHostAddress();
                        if (!address.isLoopbackAddress()) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "getLocalIpAddress", e);
        }
        return ip;
    }

    public static String getIPByName(String host) throws UnknownHostException {
        // Can block on a DNS lookup, so it suits a background thread.
        return InetAddress.getByName(host).getHostAddress();
    }

    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free bytes on the external storage.
     */
    public static long getSDCardAvailableSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The cast to long comes before the multiply; 2,000,000 blocks of 4096 bytes make
        // 8,192,000,000, which overflows int.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    public static void makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // The result of mkdirs is ignored, so callers find out about a failure only when they
            // use the folder.
            dir.mkdirs();
        }
    }

    /**
     * Copies src over dest, making dest's folder; false when it fails.
     */
    public static boolean copy(File src, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // getParentFile is null for a bare file name.
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            in = new FileInputStream(src);
            // An existing dest is truncated and written from the start.
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            Log.error(TAG, "copy " + src + " to " + dest, e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static boolean deleteDirectory(File dir) {
        // listFiles is null for plain files, which ends the recursion; the result reflects only
        // the top-level delete.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        return dir.delete();
    }

    public static boolean fileIsDownloaded(String path, long size) {
        File file = new File(path);
        // Compares only existence and length, not content.
        return file.exists() && file.length() == size;
    }

    /**
     * Scales the image at src to width x height and writes it to dest as JPEG (dest may be src).
     */
    public static boolean transImage(String src, String dest, int width, int height, int quality, boolean filter) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(src);
            if (bitmap == null) {
                return false;
            }
            // The aspect ratio is not kept. createScaledBitmap can return the same object when the
            // size already matches, hence the check before recycling.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, filter);
            makeDir(getParentPathFromPath(dest));
            // dest may equal src because the source is fully decoded before the output is opened.
            OutputStream out = new FileOutputStream(dest);
            boolean ok;
            try {
                ok = scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
            if (scaled != bitmap) {
                scaled.recycle();
            }
            bitmap.recycle();
            return ok;
        } catch (Exception e) {
            Log.error(TAG, "transImage", e);
            return false;
        }
    }

    public static String formatDate(long time, String pattern) {
        // Uses the default locale and time zone, with a new formatter on each call.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    public static String getFormatDateFileName(String pattern, String ext) {
        return formatDate(System.currentTimeMillis(), pattern) + ext;
    }

    /**
     * For example 1536 gives "1.5KB".
     */
    public static String parseFileSizeWithDecimal(long size) {
        return formatSize(size, "0.##");
    }

    /**
     * Whole units, for example 1536 gives "2KB".
     */
    public static String parseFileSize(long size) {
        return formatSize(size, "0");
    }

    private static String formatSize(long size, String pattern) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until below 1024, with TB as the largest unit. 1536 gives 1.5 at KB; "0"
        // rounds half-even, so 1.5 gives 2 while 2.5 gives 2.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat(pattern).format(value) + units[unit];
    }

    /**
     * Reward space in bytes as "512M" or "1.5G".
     */
    public static String formatRewardSize(long size) {
        DecimalFormat format = new DecimalFormat("0.#");
        // Sizes at or above Const.G are shown in G and smaller ones in M; the "0.#" pattern drops
        // a trailing .0.
        return size >= Const.G ? format.format((double) size / Const.G) + "G"
                : format.format((double) size / Const.M) + "M";
    }

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before truncation rounds positive values to the nearest pixel, for example 3
        // dip at density 1.5 gives 4.5 + 0.5, which becomes 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 1 means the folder may be written to.
     */
    public static boolean checkFileWritableRight(int writable) {
        return writable == 1;
    }

    /**
     * False when the name holds a character a path cannot: \ / : * ? " < > |
     */
    public static boolean isValidFileName(String name) {
        // In the Java string, "\\\\" is the regex \\, which matches one backslash.
        return !name.matches(".*[\\\\/:*?\"<>|].*");
    }

    /**
     * "." and ".." cannot name a file or folder.
     */
    public static boolean isSpecialFolderName(String name) {
        return name.equals(".") || name.equals("..");
    }

    public static boolean isEmail(String str) {
        return str != null && str.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /**
     * An 11-digit mobile number starting with 1.
     */
    public static boolean isPhoneNumber(String str) {
        return str != null && str.matches("1\\d{10}");
    }

    /**
     * The first 11 characters are digits.
     */
    public static boolean isFitPhoneNumber(String str) {
        // Anything may follow the 11 digits, so "12345678901x" passes.
        return str != null && str.matches("\\d{11}.*");
    }

    public static boolean isChineseName(String str) {
        // Only characters in U+4E00 to U+9FA5, at least one, so "" fails.
        return str != null && str.matches("[\\u4e00-\\u9fa5]+");
    }

    /**
     * The trimmed entries that are not empty.
     */
    public static ArrayList<String> formatArray(String[] array) {
        ArrayList<String> list = new ArrayList<String>();
        if (array != null) {
            for (String item : array) {
                // Null and blank entries are dropped; for example {" a ", "", null} gives ["a"].
                if (item != null && item.trim().length() > 0) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        // Close failures are logged, not thrown, so a finally block cannot replace the caller's
        // result with an exception.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            Log.error(TAG, "close", e);
        }
    }
}
