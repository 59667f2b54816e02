package com.nornevik.wp.listener;

/**
 * Progress of NornevikService.Logout; both calls come on the logout worker thread.
 */
public abstract class LogoutListener {
    public abstract void logoutStart();

    public abstract void logoutDone();
}
