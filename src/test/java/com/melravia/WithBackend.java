package com.melravia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import backend.Backend;

/** Tests that talk to the server replacement of stubs/server, started here on the app's port. */
abstract class WithBackend {

    static final Properties apps = new Properties();
    static Backend backend;
    private static HttpServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
	apps.setProperty("1234.promo", "<p>Sale</p>");
	apps.setProperty("1234.user.ann@example.com", "secret");
	backend = new Backend(apps);
	server = backend.start();
    }

    @AfterClass
    public static void stopBackend() {
	server.stop(0);
    }

    /** Runs the main looper until done holds, for five seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
	for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
	    Thread.sleep(50);
	    shadowOf(Looper.getMainLooper()).idle();
	}
	assertTrue(done.getAsBoolean());
    }

    static JSONObject json(String text) throws Exception {
	return new JSONObject(text);
    }
}
