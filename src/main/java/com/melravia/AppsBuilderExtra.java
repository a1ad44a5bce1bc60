/*
 * Starts the location client that AppsBuilderApplication keeps in a static field, but only when
 * the application reports GPS as enabled; the client is built on the application context and asked
 * to connect at once.
 */
package com.melravia;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication application) {
	if (application.getGpsEnabled()) {
	    setUserLocationRetrieve(activity);
	}
    }

    public void setUserLocationRetrieve(Context context) {
	AppsBuilderApplication.mLocationClient = new LocationClient(context.getApplicationContext());
	AppsBuilderApplication.mLocationClient.connect();
    }
}
