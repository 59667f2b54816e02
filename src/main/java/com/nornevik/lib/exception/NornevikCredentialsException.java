package com.nornevik.lib.exception;

/** The server refused the session or the credentials. */
public class NornevikCredentialsException extends NornevikException {
    private static final long serialVersionUID = 1L;

    public NornevikCredentialsException() {
    }

    public NornevikCredentialsException(String message) {
        super(message);
    }
}
