/*
 * Stand-in for Google Play services' LocationClient, a device location service that is not served
 * here: it connects at once and reads no location.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationClient {

    private boolean connected;

    public LocationClient(Context context) {
    }

    public void connect() {
	connected = true;
    }

    public boolean isConnected() {
	return connected;
    }
}
