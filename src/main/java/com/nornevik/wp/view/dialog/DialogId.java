/*
 * Holds int codes, one per dialog, split into numeric blocks by feature so the leading digits of a
 * code tell which group it belongs to; the class has no behaviour of its own.
 */
package com.nornevik.wp.view.dialog;

/**
 * Constants only; every value must stay distinct, because code that switches on these codes cannot
 * tell two equal ones apart.
 */
public class DialogId {
    // base dialog
    public static final int DIALOG_MAKE_DIR = 10001;
    public static final int DIALOG_RENAME = 10002;
    public static final int DIALOG_COPY = 10003;
    public static final int DIALOG_MOVE = 10004;
    public static final int DIALOG_DELETE = 10005;

    /**
     * The numbering skips values (10006, 10011 and 10013 are not assigned), so a new general
     * dialog can take one of those or 10017 and still stay inside the 10000 block.
     */
    public static final int DIALOG_DELETE_LOCAL_FILE = 10007;

    public static final int DIALOG_SERVER_NO_MORE_SPACE = 10008;
    public static final int DIALOG_LOCAL_NO_MORE_SPACE = 10009;

    public static final int DIALOG_EXIT_APP = 10010;

    public static final int DIALOG_HAVE_NEW_VERSION = 10012;
    public static final int DIALOG_UPDATE_CONTENT = 10014;

    public static final int DIALOG_PCLOGIN_MESSAGE = 10015;
    public static final int DIALOG_NET_ERROR = 10016;
    // register
    public static final int DIALOG_REG_ERROR = 10101;
    public static final int DIALOG_REG_OK = 10102;
    public static final int DIALOG_LOGIN_ERROR = 10103;
    public static final int DIALOG_REG_USER_EXISTS = 10104;
    public static final int DIALOG_PHONEREG_BACK_WARN = 10105;
    // dialog 11000 for autoupload
    public static final int DIALOG_AUTOUPLOAD_REWARD_SPACE = 11001;
    public static final int DIALOG_AUTOUPLOAD_CONNECT_NET = 11002;
    public static final int DIALOG_AUTOUPLOAD_OPEN = 11003;
    public static final int DIALOG_AUTOUPLOAD_PROMPT = 11004;

    // upload/download dialog 12000s
    public static final int DIALOG_UPLOAD_FILE_EXISTS = 12001;
    public static final int DIALOG_UPLOAD_GPRS = 12002;
    public static final int DIALOG_DOWNLOAD_GPRS = 12003;

    // share
    public static final int DIALOG_FOLDERSHARED = 13001;
    public static final int DIALOG_EMAILSHARED = 13002;
    public static final int DIALOG_SHAREDFOLDER_FAILURE = 13003;

    // contact
    public static final int DIALOG_CONTACT_GUIDE = 14001;
    public static final int DIALOG_CONTACT_SYNC = 14002;
    public static final int DIALOG_CONTACT_BACKUP = 14003;
    public static final int DIALOG_CONTACT_RECOVER = 14004;
    /**
     * 14005 is not assigned, so the contact block runs from 14001 to 14009 with one gap.
     */
    public static final int DIALOG_CONTACT_CHANGE = 14006;
    public static final int DIALOG_CONTACT_CANCEL_WARN = 14007;
    public static final int DIALOG_CONTACT_BACKUP_PROGRESS = 14008;
    public static final int DIALOG_CONTACT_LOCAL_CONTACT_NULL = 14009;
}
