package com.nornevik.lib.exception;

/** A failure of a server call: the base of the credentials, parse and error exceptions. */
public class NornevikException extends Exception {
    private static final long serialVersionUID = 1L;

    public NornevikException() {
    }

    public NornevikException(String message) {
        super(message);
    }
}
