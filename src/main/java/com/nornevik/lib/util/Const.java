/*
 * Shared constants for the app: message codes, thumbnail and role identifiers, byte and time
 * units, web addresses, search flags, backup folder names, date patterns, media content URIs and
 * contact field keys. javac inlines primitive and literal-string values into callers, so changing
 * one needs every user recompiled. SDCARD and the paths built from it are instead computed once,
 * when Const is loaded, from the external storage directory at that moment.
 */
package com.nornevik.lib.util;

import android.os.Environment;

import java.io.File;

public class Const {
    public static final int LOGOUT = 0xfe;
    public static final int CLEAR_LOCAL_DATA = 0xff;

    // constant for int
    public static final int SDK_VERSION_ECLAIR_MR1 = 7;
    public static final int DEFAULT_IMAGE_QUALITY = 80;
    public static final int DEFAULT_IMAGE_SIZE = 60;

    public static final String NORNEVIK = "nornevik";
    /**
     * These are identifiers, not an order by size: 80X80 is 4 and 125X125 is 5, both above
     * 1024X768 at 2.
     */
    public static final int THUMBNAIL_TYPE_50X50 = 0;
    public static final int THUMBNAIL_TYPE_200X200 = 1;
    public static final int THUMBNAIL_TYPE_1024X768 = 2;
    public static final int THUMBNAIL_TYPE_1280X960 = 3;
    public static final int THUMBNAIL_TYPE_80X80 = 4;
    public static final int THUMBNAIL_TYPE_125X125 = 5;
    public static final String TRAFFIC = "traffic";
    public static final String USER_INFO = "ui_";
    public static final String USER_NAME = "users";
    public static final String USER_IS_ADDED_SHORTCUT = "isAddedShortCut";
    public static final String VERSION = "version";

    /**
     * Numeric strings, compared with equals. Declaration order differs from value order: EDITOR is
     * "2" and NORMAL is "3".
     */
    public static final String ROLE_CREATOR = "1";
    public static final String ROLE_NORMAL = "3";
    public static final String ROLE_EDITOR = "2";
    public static final String ROLE_MANAGER = "4";
    public static final String SHAREDFOLDER_LINK_NORMAL = "1";
    public static final String SHAREDFOLDER_LINK_EDITOR = "2";
    public static final String SHAREDFOLDER_LINK_PUBLIC = "3";

    /**
     * 536870912 bytes; the L suffix makes the product long from the start.
     */
    public static final long REWARD_SPACE = 512L * 1024 * 1024;
    public static final long K = 1024;
    public static final long M = K * 1024;
    public static final long G = M * 1024;
    public static final long T = G * 1024;

    /**
     * 5368709120 bytes, beyond int range, so it must stay long; T is 1099511627776.
     */
    public static final long FIVE_G = 5 * G;

    /**
     * Multiplied in int and only then widened. 604800000 ms fits, but four weeks written this way,
     * 2419200000, would overflow int first.
     */
    public static final long WEEK = 24 * 3600 * 1000 * 7;
    public static final String ERROR_LOG = "log";
    public static final String TRAFFIC_START = "traffic_start";
    public static final String TRAFFIC_TOTAL = "traffic_total";
    public static final String TRAFFIC_CURRENT_MONTH = "current_month";
    public static final String TRAFFIC_MONTH = "traffic_month";

    public static final String URL_HELP = "http://help.files.example/ihelp/comm-android.html";
    public static final String PACKAGE_NAME = "com.nornevik.wp";
    public static final String PACKAGE_NAME_OLD = "com.daishu.wp";
    public static final String URL_WEB_SITE = "http://files.example";
    public static final String URL_FEEDBACK_EMAIL = "help@files.example";
    /**
     * Format string with four %s slots, which String.format fills in the order they appear.
     */
    public static final String URL_BBS = "http://www.forum.files.example/loginbyclient.php?uid=%s&sessionid=%s&rid=%s&email=%s&jump=bbs_android";
    public static final String URL_ANDROID_MICRO_BLOG = "http://t.sina.com.cn/exampleapp";

    /**
     * Single-bit flags to combine with |: FILE | FOLDER is 4 | 8 = 12. Test one flag with (flags &
     * FLAG) != 0.
     */
    public static final int NETWORK_SEARCH_UNDELETE = 0x1;
    public static final int NETWORK_SEARCH_DELETE = 0x1 << 1;
    public static final int NETWORK_SEARCH_FILE = 0x1 << 2;
    public static final int NETWORK_SEARCH_FOLDER = 0x1 << 3;
    public static final int NETWORK_SEARCH_RECURSIVE = 0x1 << 4;

    // backup directory
    public static final String DIR_BACKUP_APK = "/手机备份/安装包";
    /**
     * All six backup paths begin with "/" and the same first folder, so moving that folder means
     * editing each one.
     */
    public static final String DIR_BACKUP_IMAGE = "/手机备份/图片";
    public static final String DIR_BACKUP_VIDEO = "/手机备份/视频";
    public static final String DIR_BACKUP_DOC = "/手机备份/文档";
    public static final String DIR_BACKUP_AUDIO = "/手机备份/音乐";
    public static final String DIR_BACKUP_APP = "/手机备份/应用";
    public static final String DIR_PIC_AUTOUPLOAD_FOLDER = "/导入的照片";
    public static final String DIR_PIC_FOLDER_PATH = "/手机相册";
    public static final String PIC_NAME_PREFIX = "aPic_";

    // others
    public static final String TEMP_FILE = "list.dat";

    // for thumbnail
    public static final String THUMBNAIL_FILE_NAME_START = "KT";
    /**
     * These prefixes nest, since "KT2I" starts with "KT2" and "KT". startsWith tests must check
     * the longest prefix first, or a KT2I name matches KT.
     */
    public static final String THUMBNAIL_FILE_NAME_START_2 = "KT2";
    public static final String THUMBNAIL_FILE_NAME_START_2I = "KT2I";
    public static final String THUMBNAIL_DIR_NAME = "thumbnail";

    public static final String CONTACTS_FILE_DIR_NAME = "con";
    public static final String CONTACTS_PHOTO_DIR_NAME = "com1";

    public static final String FILE_ROOT_DIR_OLD = "/sdcard/Daishu";
    public static final String ROOT_DIR = File.separator;
    public static final String DIR_ROOT_NAME = "sdyp";
    /**
     * Read from Environment once during class initialisation, so a later change of storage root is
     * not reflected here or in the paths below.
     */
    public static final String SDCARD = Environment.getExternalStorageDirectory().toString();
    public static final String PATH_DIR_ROOT = SDCARD + "/" + DIR_ROOT_NAME;

    /**
     * These names start with a dot, so AndroidUtils.shouldShowFile hides these folders; UPDATE_DIR
     * has no dot and stays visible.
     */
    public static final String PATH_FILE_USERINFO = PATH_DIR_ROOT + "/.nornevik";
    public static final String PATH_DIR_BACKUP = PATH_DIR_ROOT + "/.backup";
    public static final String PATH_DIR_CRASH = PATH_DIR_ROOT + "/.log";
    public static final String PATH_DIR_TEMP = PATH_DIR_ROOT + "/.temp";
    public static final String PATH_MEDIA_THUMBNAILS = PATH_DIR_ROOT + "/.thumbnails";

    public static final String DIR_MESSAGE = PATH_DIR_ROOT + "/.message";

    public static final String FILE_CHANNEL_NO = PATH_DIR_BACKUP + "/.c";

    // 当升级出现的 所有文件 存放的位置
    public static final String UPDATE_DIR = PATH_DIR_ROOT + "/update";

    // 升级安装包的路径
    public static final String UPDATE_PATH = UPDATE_DIR + "/update.apk";
    /**
     * Patterns in SimpleDateFormat syntax: HH is the 0-23 hour and SSS is milliseconds; TYPE3 is
     * TYPE2 without colons.
     */
    public static final String DATEFORMAT_TYPE1 = "yyyy-MM-dd HH:mm:ss";
    public static final String DATEFORMAT_TYPE2 = "yyyyMMdd_HH:mm:ss_SSS";
    public static final String DATEFORMAT_TYPE3 = "yyyyMMdd_HHmmss_SSS";
    public static final String DATEFORMAT_TYPE4 = "HH:mm";
    public static final String DATEFORMAT_TYPE5 = "yyyy-MM-dd HH:mm";
    public static final String DATEFORMAT_TYPE6 = "yyyy-MM-dd";
    public static final String DATEFORMAT_TYPE7 = "HH:mm:ss";
    public static final String DATEFORMAT_TYPE8 = "yyyyMMdd HHmmss";
    public static final String DATEFORMAT_TYPE9 = "MM月 dd日";
    /**
     * Content URIs kept as strings; pass them through Uri.parse before querying a resolver.
     */
    public static final String URI_EXTERNAL_MEDIA_IMAGE = "content://media/external/images/media";
    public static final String URI_EXTERNAL_MEDIA_VIDEO = "content://media/external/video/media";
    public static final String URI_EXTERNAL_MEDIA_AUDIO = "content://media/external/audio/media";
    /*--------------------------------------------contact---------------------------------------*/

    public static final String CONTACTS_FILE_DIR_PATH = "/" + Const.CONTACTS_FILE_DIR_NAME;
    /**
     * Each is "/" plus the directory name above; they remain compile-time constants because every
     * part is one.
     */
    public static final String CONTACTS_PHOTO_DIR_PATH = "/" + Const.CONTACTS_PHOTO_DIR_NAME;

    public static final String URI_SIM_CONTACTS = "content://icc/adn";

    /**
     * Compile-time booleans: javac may drop if blocks guarded by a false value, so flipping one
     * needs a rebuild.
     */
    public final static boolean NEED_VERSION_CHECK = true;
    public static final boolean MODE_DEBUG = false;

    /*--------------------------------------------contact---------------------------------------*/

    public static final String CONTACT_FIELD_NAME = "nm";
    /**
     * The keys are distinct, so no two contact fields share a key.
     */
    public static final String CONTACT_FIELD_PICTURE = "pic";
    public static final String CONTACT_FIELD_TELEPHONE = "tel";
    public static final String CONTACT_FIELD_EMAIL = "em";
    public static final String CONTACT_FIELD_IM = "im";
    public static final String CONTACT_FIELD_ADDRESS = "adr";
    public static final String CONTACT_FIELD_ORGNAZITI = "org";
    public static final String CONTACT_FIELD_SEX = "sex";
    public static final String CONTACT_FIELD_NOTE = "ne";
    public static final String CONTACT_FIELD_CONTACT_ID = "rid";
    public static final String CONTACT_FIELD_EVENT = "evt";
    public static final String CONTACT_FIELD_VERSION = "ver";
    public static final String CONTACT_OPERATION_TYPE = "optype";

}
