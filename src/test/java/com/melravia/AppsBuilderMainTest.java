package com.melravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest extends WithBackend {

    private final AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startRegistersDeviceAndAsksForSignIn() throws Exception {
	// The auth page option is what makes the startup chain ask for sign-in.
	AppsBuilderApplication.setJsonApp(app, json("{categories:[{}],pageoption:{auth:{}}}"));
	// Cleared and set to true beforehand, so the asserts below prove that init set these values
	// itself.
	AppsBuilderApplication.mLocationClient = null;
	app.setAppLayoutTab(true);
	AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

	// Registration is asynchronous, so the test polls until the id returned by the backend has
	// been stored.
	waitFor(() -> AppsBuilderApplication.getAppsBuilderId(app).startsWith("AB"));
	assertTrue(backend.devices.contains(AppsBuilderApplication.getAppsBuilderId(app)));
	assertEquals("http://localhost:8765/", app.getServer());
	assertEquals(1234, AppsBuilderApplication.getAppId(app));
	assertTrue(app.isEnabledBluetoothNotification(app));
	assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
	assertEquals(false, app.isAppLayoutTab());
	// Both the login view and the password field are shown, which means sign-in is waiting for
	// input.
	assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());
	assertEquals(View.VISIBLE, main.findViewById(R.id.password).getVisibility());
    }

    @Test
    public void pushStartShowsThePushedText() throws Exception {
	// The pushed text travels in the launching intent under AB_NOTIFICATION_PUSH_INTENT.
	Intent push = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "New offers");
	AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, push).setup().get();

	assertEquals("New offers", ((TextView) main.findViewById(R.id.mbMessage)).getText().toString());
	// No login view was inflated, so the startup chain never ran.
	assertNull(main.findViewById(R.id.login));
    }

    @Test
    public void appJsonWithoutCategoriesStopsWithAMessage() throws Exception {
	AppsBuilderApplication.setJsonApp(app, json("{categories:[],pageoption:{auth:{}}}"));
	AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

	assertEquals(View.VISIBLE, main.findViewById(R.id.messagebar).getVisibility());
	// Integrity failed before checkAuthApp, so the login view was never inflated.
	assertNull(main.findViewById(R.id.login));
    }
}
