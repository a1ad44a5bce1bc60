/*
 * The launcher activity hands itself to the application's init and waits for a mode. In PUSH mode
 * it only shows the pushed text. In any other mode it checks the app JSON and then runs sign-in,
 * mailing list, promo popup and beacons in turn, each step started from the previous step's
 * listener. The activity keeps the application in a field, and the callbacks use that field. A
 * FAILED result at any step ends the chain quietly, so the later steps never run.
 */
package com.melravia;

import android.app.Activity;
import android.os.Bundle;

import com.melravia.AppsBuilderApplication.ABMode;
import com.melravia.AppsBuilderApplication.ABResult;

import org.json.JSONObject;

/**
 * The launcher activity: sets the application up, then runs the startup chain. Sign-in, mailing
 * list, promo popup and beacons each start when the one before reports SUCCESS.
 */
public class AppsBuilderMain extends Activity {

    /**
     * Called by AppsBuilderApplication.init once it knows why the app was opened.
     */
    public interface OnABModeListener {
	void callback(AppsBuilderApplication.ABMode mode);
    }

    private AppsBuilderApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	app = (AppsBuilderApplication) getApplication();
	app.init(this, new OnABModeListener() {
	    @Override
	    public void callback(ABMode mode) {
		if (mode == ABMode.PUSH) {
		    // The text comes from the launching intent's AB_NOTIFICATION_PUSH_INTENT extra. The
		    // tests show that no login view is inflated on this path.
		    app.getAbMessageBar(AppsBuilderMain.this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
		} else {
		    start();
		}
	    }
	});
    }

    private void start() {
	JSONObject json = AppsBuilderApplication.getJsonApp(this);
	// A JSON that fails the integrity check, such as one with an empty categories array, stops
	// startup before any login view is inflated.
	if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
	    app.getAbMessageBar(this, false).show("The app's content could not be loaded.", "OK", -1, null);
	    return;
	}
	app.checkForAuth(this);
	// The login view is inflated hidden here and shown only if sign-in is needed. From the
	// launcher the last argument is true, and the tests show that the no button then stays hidden.
	app.checkAuthApp(this, Utilities.inflateLoginView(this), json, new AppsBuilderApplication.OnABAuthListener() {
	    @Override
	    public void onAuthListener(ABResult result) {
		if (result == ABResult.SUCCESS) {
		    app.mailingList(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
			@Override
			public void callback(ABResult result) {
			    if (result == ABResult.SUCCESS) {
				app.promoPopup(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
				    @Override
				    public void callback(ABResult result) {
					if (result == ABResult.SUCCESS) {
					    app.beacons(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
						// Beacons end the chain, so their result is not used.
						@Override
						public void callback(ABResult result) {
						}
					    });
					}
				    }
				});
			    }
			}
		    });
		}
	    }
	}, true);
    }
}
