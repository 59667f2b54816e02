/*
 * Carries a code from the class comment, an HTTP status and a partial length. The shorter
 * constructors fill the missing values with 0, and only the four-argument one sets an HTTP status.
 */
package com.nornevik.lib.exception;

/** Download failure: 1 cancelled, 2 not logged in, 3 no SD card, 4 no space, 5 bad path, 6 incomplete, 7 I/O, 8 HTTP status, 9 network. */
public class DownloadException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int mCode;
    private final int mHttpCode;
    private final long mPartialLength;

    public DownloadException(int code) {
        this(null, 0, code, 0);
    }

    public DownloadException(int code, String message) {
        this(message, 0, code, 0);
    }

    /**
     * This constructor gives code 0, which is not one of the listed codes.
     */
    public DownloadException(String message, long partialLength) {
        this(message, partialLength, 0, 0);
    }

    public DownloadException(String message, long partialLength, int code) {
        this(message, partialLength, code, 0);
    }

    public DownloadException(String message, long partialLength, int code, int httpCode) {
        // A null message becomes, for code 7, "download error 7".
        super(message != null ? message : "download error " + code);
        mPartialLength = partialLength;
        mCode = code;
        mHttpCode = httpCode;
    }

    public int getCode() {
        return mCode;
    }

    public int getHttpCode() {
        return mHttpCode;
    }

    public long getPartialLength() {
        return mPartialLength;
    }
}
