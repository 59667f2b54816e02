package com.nornevik.lib.entity;

import java.util.ArrayList;

/** A list reply: its rows, and the reply's error number. */
public class Group<T extends NornevikType> extends ArrayList<T> implements NornevikType {
    private static final long serialVersionUID = 1L;
    private int mError;

    @Override
    public void setErrno(int error) {
        mError = error;
    }

    @Override
    public int getErrno() {
        return mError;
    }
}
