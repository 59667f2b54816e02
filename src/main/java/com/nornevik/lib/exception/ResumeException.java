package com.nornevik.lib.exception;

/** The server would not resume a partial download. */
public class ResumeException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResumeException(String message) {
        super(message);
    }
}
