package com.nornevik.lib.exception;

/** Upload failure: 1 cancelled, 2 not logged in, 4 I/O or HTTP status, 6 bad task, 7 no SD card, 8 failed, 9 no space. */
public class UploadException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int mCode;
    private final int mHttpCode;

    public UploadException(int code) {
        this(code, 0);
    }

    public UploadException(int code, int httpCode) {
        super("upload error " + code + (httpCode != 0 ? " (HTTP " + httpCode + ")" : ""));
        mCode = code;
        mHttpCode = httpCode;
    }

    public int getCode() {
        return mCode;
    }

    public int getHttpCode() {
        return mHttpCode;
    }
}
