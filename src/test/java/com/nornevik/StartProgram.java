/*
 * Runs the program end to end under Robolectric: a local HTTP server answers its requests, the
 * real service is bound, and activities are built one after another along the intents each one
 * starts.
 */
package com.nornevik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornevik.lib.http.NornevikHttp;
import com.nornevik.wp.Main;

import nornevik.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the stand-in server on nornevik.port (default 8089), points the
 * program at it, launches the manifest's launcher activity, prints the visible texts of the screen it
 * shows and writes target/screenshot.png. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("nornevik.port", 8089));
        // Set before any activity exists, so the program's HTTP layer can pick up this server's
        // address from the start.
        System.setProperty(NornevikHttp.SERVER_PROPERTY, server.url());
        System.out.println("Stand-in server: " + server.url());
        // Bound before Main is built, so any bindService call the activities make already gets the
        // service's binder.
        Host.bindService();
        Activity activity = Robolectric.buildActivity(Main.class).setup().get();
        Intent next;
        // Each started intent is consumed here and the next activity is built with it, extras
        // included; the loop ends at the first activity that starts no other.
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Exact 480 x 800 specs force the window to the bitmap's size, whatever display
        // Robolectric reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        // Fails if the target directory is missing.
        FileOutputStream out = new FileOutputStream("target/screenshot.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/screenshot.png");
        server.stop();
    }

    private static void printTexts(View view) {
        // isShown also checks the ancestors, so a hidden view is skipped together with all its
        // children; empty texts are skipped too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
