/*
 * Collects the controller's callbacks in a blocking queue so a test thread can wait on commands
 * that finish on other threads. Each overridden callback passes its own fixed name, the error and
 * any result object to record. record queues a Done only when the command has finished, meaning it
 * reported an error or reached progress 100. Tests call next or ok with the name they expect. Both
 * take from the same queue, so entries are read in arrival order and at most once.
 */
package com.nornevik.lib;

import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.MessagingException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records the controller's final callbacks (progress 100, or an error) so a test can wait for them. */
public class Calls extends NornevikListener {
    /** One finished command: its callback's name and its error (null when it succeeded). */
    public static class Done {
        /**
         * This is the fixed name given by the callback that produced the entry, such as "login" or
         * "search", and next matches on it.
         */
        public final String name;
        public final MessagingException error;
        /**
         * This is the object the callback carried: a UserSpaceInfo for a listing, a SearchFile for
         * a search, and null for the other callbacks.
         */
        public final Object value;

        Done(String name, MessagingException error, Object value) {
            this.name = name;
            this.error = error;
            this.value = value;
        }
    }

    /**
     * The controller's callback threads fill this queue and the test thread drains it, and the
     * blocking queue lets the two meet without further locking.
     */
    private final LinkedBlockingQueue<Done> mDone = new LinkedBlockingQueue<Done>();

    private void record(String name, MessagingException result, int progress, Object value) {
        // A report at progress 40 with a null result is dropped. A report at 100 with a null
        // result is queued as a success. An error is queued at any progress, so a failure still
        // ends the wait.
        if (result != null || progress == 100) {
            mDone.add(new Done(name, result, value));
        }
    }

    /** Waits for the next finished command, which must be the one named. */
    public Done next(String name) {
        try {
            // Each call waits up to 20 seconds, and a null from poll means the time ran out.
            Done done = mDone.poll(20, TimeUnit.SECONDS);
            if (done == null) {
                throw new AssertionError("no " + name + " callback");
            }
            // An entry for another command is discarded and the wait starts again with a fresh 20
            // seconds. A stray callback is therefore never taken for this one, but it is also gone
            // for any later caller.
            if (!done.name.equals(name)) {
                return next(name);
            }
            return done;
        } catch (InterruptedException e) {
            // An interruption becomes a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** Waits for the named command and fails on its error. */
    public Object ok(String name) {
        // ok returns the value only on success. Tests that expect a failure call next and read
        // error themselves.
        Done done = next(name);
        if (done.error != null) {
            throw new AssertionError(name + " failed: " + done.error.getMessage());
        }
        return done.value;
    }

    @Override
    public void loginCallback(MessagingException result, int progress) {
        record("login", result, progress, null);
    }

    @Override
    public void registerCallback(MessagingException result, int progress) {
        record("register", result, progress, null);
    }

    @Override
    public void logoutCallback(MessagingException result, int progress) {
        record("logout", result, progress, null);
    }

    @Override
    public void accountInfoCallback(MessagingException result, int progress) {
        record("accountInfo", result, progress, null);
    }

    @Override
    public void loadFileListCallback(MessagingException result, UserSpaceInfo fileList, int progress) {
        record("loadFileList", result, progress, fileList);
    }

    @Override
    public void searchNetworkCallback(MessagingException result, SearchFile fileList, int progress) {
        record("search", result, progress, fileList);
    }

    @Override
    public void makeDirCallBack(MessagingException result, int progress) {
        record("makeDir", result, progress, null);
    }

    @Override
    public void renameFileCallBack(MessagingException result, int progress) {
        record("rename", result, progress, null);
    }

    @Override
    public void deleteFileCallBack(MessagingException result, int progress) {
        record("delete", result, progress, null);
    }

    @Override
    public void copyFileCallBack(MessagingException result, int progress) {
        record("copy", result, progress, null);
    }

    @Override
    public void moveFileCallBack(MessagingException result, int progress) {
        record("move", result, progress, null);
    }
}
