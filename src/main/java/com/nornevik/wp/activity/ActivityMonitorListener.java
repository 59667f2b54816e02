package com.nornevik.wp.activity;

/** A screen that ActivityMonitor can close. */
public interface ActivityMonitorListener {
    public void finishActivity();
}
