/*
 * Checks that launching Main under Robolectric starts Welcome. Host.bindService runs before Main
 * is built, the next started intent must name Welcome's class, and that same intent is then used
 * to build and set up Welcome, which must complete without throwing.
 */
package com.nornevik.wp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.nornevik.Host;
import com.nornevik.wp.activity.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensWelcome() {
        Host.bindService();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(Welcome.class, next).setup();
    }
}
