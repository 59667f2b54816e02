/*
 * Drives account jobs through the controller against the test server: sign-in, its failures,
 * registration and sign-out. After each call a test takes that job's next recorded result from
 * calls and checks its error, or that it succeeded.
 */
package com.nornevik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.MessagingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends EngineTest {
    @Test
    public void signIn() {
        UserInfo user = signIn("ann@example.com", "secret1");
        // A successful sign-in must hand back a session id.
        assertNotNull(user.getSid());
        assertEquals("ann@example.com", user.getloginName());
    }

    @Test
    public void signInErrorsCarryTheServerNumber() {
        server.addUser("ann@example.com", "secret1");
        controller.login("ann@example.com", "wrong");
        MessagingException wrong = calls.next("login").error;
        assertNotNull(wrong.getNornevikType());
        // The error number is also stored on the shared UserInfo instance, which is read right
        // after each failure.
        assertEquals(10211, UserInfo.getInstances().getErrno());

        // An unknown user fails with a different number than a wrong password.
        controller.login("nobody@example.com", "secret1");
        assertNotNull(calls.next("login").error.getNornevikType());
        assertEquals(10203, UserInfo.getInstances().getErrno());
    }

    @Test
    public void registerThenTheNameIsTaken() {
        controller.register("bob@example.com", "secret1", null);
        calls.ok("register");
        assertTrue(server.hasUser("bob@example.com"));

        // The name alone decides: a second registration with another password still fails.
        controller.register("bob@example.com", "other1", null);
        MessagingException taken = calls.next("register").error;
        assertEquals(9, taken.getExceptionType());
        assertEquals(10201, taken.getStateNo());
    }

    @Test
    public void signOutEndsTheSession() {
        UserInfo user = signIn("ann@example.com", "secret1");
        controller.logout(user.getSid(), user.getUid());
        calls.ok("logout");
        // the list failure reports the list's own error number, not the sign-in's
        controller.loadFileList("/", 0, 0L);
        assertEquals(10302, calls.next("loadFileList").error.getStateNo());
    }
}
