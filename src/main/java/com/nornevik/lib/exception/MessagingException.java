/*
 * Wraps a command failure as a type number. A server error number or a reply object can also be
 * attached; setState and the reply constructor mark the exception as type 9.
 */
package com.nornevik.lib.exception;

import com.nornevik.lib.entity.NornevikType;

/**
 * The result of a failed controller command. Types: 1 I/O, 3 credentials, 4 parse, 5 JSON, 6 server call,
 * 8 database, 9 server error number (getStateNo), 10 offline.
 */
public class MessagingException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final int TYPE_STATE = 9;
    private int mExceptionType;
    private int mStateNo;
    private NornevikType mNornevikType;

    /**
     * Leaves the type at 0.
     */
    public MessagingException() {
    }

    public MessagingException(int exceptionType) {
        mExceptionType = exceptionType;
    }

    /**
     * With a reply, the type becomes 9 and the errno comes from the reply. With null, the type
     * stays 0 and getNornevikType returns null.
     */
    public MessagingException(NornevikType type) {
        mNornevikType = type;
        if (type != null) {
            setState(type.getErrno());
        }
    }

    /**
     * Returns this for chaining and overrides any type set before.
     */
    public MessagingException setState(int stateNo) {
        mExceptionType = TYPE_STATE;
        mStateNo = stateNo;
        return this;
    }

    public int getExceptionType() {
        return mExceptionType;
    }

    public int getStateNo() {
        return mStateNo;
    }

    public NornevikType getNornevikType() {
        return mNornevikType;
    }

    @Override
    public String getMessage() {
        // For example, type 9 with errno 12 gives "type 9, errno 12", and type 1 gives "type 1".
        return "type " + mExceptionType + (mExceptionType == TYPE_STATE ? ", errno " + mStateNo : "");
    }
}
