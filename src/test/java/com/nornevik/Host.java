package com.nornevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import com.nornevik.wp.service.NornevikService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;

/** What the host gives the program under Robolectric: the bound service, and a way to wait for its threads. */
public final class Host {
    private Host() {
    }

    /**
     * Robolectric binds no service by itself: hand bindService the real NornevikService's binder. The device
     * also gets a mounted SD card with 1 GiB free, which the program needs for uploads and downloads.
     */
    public static NornevikService bindService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        Application app = RuntimeEnvironment.getApplication();
        NornevikService service = Robolectric.buildService(NornevikService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NornevikService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper until the condition holds (background threads go on meanwhile). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
