package com.nornevik.lib.exception;

/** A reply that carries a server error. */
public class NornevikErrorException extends NornevikException {
    private static final long serialVersionUID = 1L;

    public NornevikErrorException() {
    }

    public NornevikErrorException(String message) {
        super(message);
    }
}
