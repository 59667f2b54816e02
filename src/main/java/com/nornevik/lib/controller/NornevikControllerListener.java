package com.nornevik.lib.controller;

/** Told when the controller cancels the running command. */
public interface NornevikControllerListener {
    void cancel(boolean cancel);
}
