/*
 * Before each test this base class starts a StubServer with port 0 and puts its URL in
 * NornevikHttp.SERVER_PROPERTY. It then adds a fresh Calls listener to the controller singleton.
 * After each test the controller is destroyed, the server stopped and the property cleared. signIn
 * registers the account on the server, logs in through the controller, and blocks until the login
 * callback succeeds.
 */
package com.nornevik.lib;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.http.NornevikHttp;

import nornevik.stub.StubServer;

import org.junit.After;
import org.junit.Before;

/** Starts the stand-in server, points the engine at it, and signs in through the controller as the app does. */
public abstract class EngineTest {
    protected StubServer server;
    protected NornevikController controller;
    protected Calls calls;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty(NornevikHttp.SERVER_PROPERTY, server.url());
        controller = NornevikController.getInstance();
        calls = new Calls();
        controller.addListener(calls);
    }

    @After
    public void stopServer() {
        controller.onDestroy();
        server.stop();
        System.clearProperty(NornevikHttp.SERVER_PROPERTY);
    }

    protected UserInfo signIn(String user, String password) {
        server.addUser(user, password);
        controller.login(user, password);
        calls.ok("login");
        return UserInfo.getInstances();
    }
}
