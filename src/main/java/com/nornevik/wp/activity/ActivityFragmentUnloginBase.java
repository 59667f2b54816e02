package com.nornevik.wp.activity;

/** Base of the screens used while signed out: no login check and no lock screen. */
public abstract class ActivityFragmentUnloginBase extends ActivityFragmentBase {
}
