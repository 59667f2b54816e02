package com.nornevik.lib.exception;

/** A reply that could not be parsed. */
public class NornevikParseException extends NornevikException {
    private static final long serialVersionUID = 1L;

    public NornevikParseException() {
    }

    public NornevikParseException(String message) {
        super(message);
    }
}
