package com.nornevik.wp.activity;

/** Marker for the app's own activities (ActivityFragmentBase). */
public interface NornevikActivity {
}
