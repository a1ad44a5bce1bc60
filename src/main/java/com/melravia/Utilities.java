/*
 * Static helpers shared by the startup steps. getRemoteFile sends every HTTP call through one
 * lazily created Volley queue and hands the listener a DownloadData whose _result is the body, or
 * null on any error. registerDevice, checkForAppAuth and logout build form data on top of it and
 * store what the server answers in AppsBuilderApplication. inflateLoginView, prepareDialogStyle
 * and prepareRunnableAuth set up the reusable login view, which checkForAppAuth then fills in for
 * sign-in.
 */
package com.melravia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melravia.AppsBuilderApplication.ABResult;
import com.melravia.AppsBuilderApplication.DownloadData;
import com.melravia.AppsBuilderApplication.OnABAuthListener;
import com.melravia.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.melravia.AppsBuilderApplication.OnSuccessListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Utilities {

    private static final String TAG = "Utilities";

    /**
     * Created once by getRequestQueue and shared by all callers.
     */
    private static RequestQueue requestQueue;

    public static class FileRequestQueue {
    }

    /**
     * POSTs data as form fields, or GETs the url when data is null. The listener, if any, gets the
     * answer's text on the main thread, or null on an error. Safe to call from any thread. With
     * useCache, Volley may answer from its cache.
     */
    public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean useCache) {
	// The method is picked by whether data is null: null sends a GET, and any map, even an empty
	// one, sends a POST.
	StringRequest request = new StringRequest(data == null ? Request.Method.GET : Request.Method.POST, url, new Response.Listener<String>() {
	    @Override
	    public void onResponse(String response) {
		deliver(listener, response);
	    }
	}, new Response.ErrorListener() {
	    @Override
	    public void onErrorResponse(VolleyError error) {
		Log.e(TAG, url + ": " + error);
		deliver(listener, null);
	    }
	}) {
	    @Override
	    protected Map<String, String> getParams() {
		// Volley encodes this map as the form body; when it is null or empty, no body is sent.
		return data;
	    }
	};
	// Every call in this file passes false, so device registration, sign-in and logout always
	// reach the server.
	request.setShouldCache(useCache);
	getRequestQueue(context).add(request);
    }

    private static void deliver(OnAsyncDownloadCompleteListener listener, String result) {
	// A null listener makes the request fire-and-forget.
	if (listener != null) {
	    DownloadData response = new DownloadData();
	    response._result = result;
	    listener.onAsyncDownloadComplete(response);
	}
    }

    /**
     * Synchronized so that two first calls from different threads cannot create two queues. Using
     * the application context keeps the queue from holding on to an activity.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
	if (requestQueue == null) {
	    requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}
	return requestQueue;
    }

    /**
     * Sends the stored appsbuilder id ("" before the first registration) and the app id; the
     * server answers the device's appsbuilder id, which is stored.
     */
    public static void registerDevice(final Activity activity) {
	AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
	HashMap<String, String> data = new HashMap<String, String>();
	data.put("appsbuilder_id", AppsBuilderApplication.getAppsBuilderId(activity));
	data.put("app_id", String.valueOf(AppsBuilderApplication.getAppId(activity)));
	getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data, new OnAsyncDownloadCompleteListener() {
	    @Override
	    public void onAsyncDownloadComplete(DownloadData response) {
		try {
		    // On an error _result is null and the JSONObject constructor throws, as it does for a
		    // missing key. The exception is caught, so the stored id keeps its old value.
		    AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("appsbuilder_id"));
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}, false);
    }

    /**
     * The app JSON cached in the app's cache path, or "" when there is none.
     */
    public static String getCacheJsonFile(Context context) {
	// path_cache is a format string filled with the app_id resource. The Launcher writes the file
	// to this same path.
	File file = new File(String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)), "app.json");
	try {
	    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	} catch (IOException e) {
	    // A missing or unreadable file gives "", never null.
	    return "";
	}
    }

    public static JSONObject getMailingListEnabled(Activity activity) {
	JSONObject pageoption = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption");
	// Null when either pageoption or its mailing_list object is absent.
	return pageoption == null ? null : pageoption.optJSONObject("mailing_list");
    }

    public static void hideSoftwareKeyboard(Activity activity) {
	View focus = activity.getCurrentFocus();
	// With no focused view there is no window token to hide the keyboard from, so nothing is done.
	if (focus != null) {
	    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}
    }

    /**
     * The activity's login view, inflated hidden into its content view on first use and reused
     * after. Email and password stay hidden until the caller shows them.
     */
    public static View inflateLoginView(Activity activity) {
	View view = activity.findViewById(R.id.login);
	if (view == null) {
	    // Same pattern as MessageBar.getInstance: inflating with a root returns the content view,
	    // so the login view is looked up again.
	    view = activity.getLayoutInflater().inflate(R.layout.login, activity.findViewById(android.R.id.content)).findViewById(R.id.login);
	}
	// Both fields are reset on every call because sign-in and the mailing list share this view; a
	// caller that needs a field shows it again.
	view.findViewById(R.id.email).setVisibility(View.GONE);
	view.findViewById(R.id.password).setVisibility(View.GONE);
	return view;
    }

    public static void prepareDialogStyle(Activity activity, View view) {
	// bringToFront keeps the dialog above views inflated after it, such as the message bar.
	view.setVisibility(View.VISIBLE);
	view.bringToFront();
    }

    /**
     * The yes button runs yes. The no button hides the view and runs no; on the home screen it is
     * hidden, so there is no way out.
     */
    public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean isHome) {
	// Listeners are replaced on every call, so a reused view runs only the latest yes and no.
	view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		yes.run();
	    }
	});
	View noButton = view.findViewById(R.id.no);
	noButton.setVisibility(isHome ? View.GONE : View.VISIBLE);
	noButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// The view is hidden before no runs, so the listener already sees the dialog closed.
		view.setVisibility(View.GONE);
		no.run();
	    }
	});
    }

    /**
     * A user whose profile is stored passes at once. Otherwise the login view asks for email and
     * password and the server checks them; on success the profile it answers is stored.
     */
    public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener, final boolean isHome) {
	final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
	// Returns without touching the view, so a caller whose user is already signed in may pass a
	// view that is never shown.
	if (app.enabledUserProfile(activity)) {
	    listener.onAuthListener(ABResult.SUCCESS);
	    return;
	}
	prepareDialogStyle(activity, view);
	final EditText emailView = view.findViewById(R.id.email);
	final EditText passwordView = view.findViewById(R.id.password);
	((TextView) view.findViewById(R.id.message)).setText("Sign in");
	emailView.setHint("email@");
	// Asks for the email keyboard layout.
	emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	emailView.setVisibility(View.VISIBLE);
	passwordView.setVisibility(View.VISIBLE);

	prepareRunnableAuth(activity, view, new Runnable() {
	    @Override
	    public void run() {
		hideSoftwareKeyboard(activity);
		String email = emailView.getText().toString();
		String password = passwordView.getText().toString();
		// An empty field is caught here, before any request: the dialog stays open and only a
		// message is shown.
		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
		    app.getAbMessageBar(activity, false).show("Please insert email and password.", "OK", -1, null);
		    return;
		}
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("email", email);
		data.put("password", password);
		// app_auth is a format string that takes the app id; the server address comes first.
		String url = app.getServer() + String.format(activity.getString(R.string.app_auth), AppsBuilderApplication.getAppId(activity));
		getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
		    @Override
		    public void onAsyncDownloadComplete(DownloadData response) {
			JSONObject profile = null;
			try {
			    // A network error leaves _result null, which throws and leaves profile null, so it
			    // shows the same "Wrong email or password." message as a rejected login.
			    profile = new JSONObject(response._result).optJSONObject("user_profile");
			} catch (Exception e) {
			    e.printStackTrace();
			}
			if (profile == null) {
			    app.getAbMessageBar(activity, false).show("Wrong email or password.", "RETRY", -1, null);
			} else {
			    // The profile, timeout and logout button are set before the listener runs, so the
			    // next startup step already sees the user as signed in.
			    app.setUserProfile(activity, profile.toString());
			    app.setTimeoutAuthentication(activity);
			    app.setButtonLogout(activity, true, isHome);
			    view.setVisibility(View.GONE);
			    listener.onAuthListener(ABResult.SUCCESS);
			}
		    }
		}, false);
	    }
	}, new Runnable() {
	    @Override
	    public void run() {
		// Closing the dialog reports FAILED, which stops the startup chain.
		listener.onAuthListener(ABResult.FAILED);
	    }
	}, isHome);
    }

    /**
     * Clears the local sign-in, then tells the server; the listener, if any, gets its answer.
     */
    public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
	AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
	HashMap<String, String> data = new HashMap<String, String>();
	// The id is read before anything is cleared, and the local sign-in is dropped before the
	// request, so the user is signed out on this device even if the server call fails.
	data.put("appsbuilder_id", AppsBuilderApplication.getAppsBuilderId(activity));
	app.setUserProfile(activity, "");
	app.setButtonLogout(activity, false, false);
	getRemoteFile(activity, app.getServer() + activity.getString(R.string.logout), data, listener, false);
    }

    public static boolean isNetworkAvailable(Context context) {
	NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	// getActiveNetworkInfo returns null when there is no active network.
	return info != null && info.isConnected();
    }

    /**
     * Calls back with whether the device has bluetooth and it is on.
     */
    public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
	// getDefaultAdapter returns null on a device without bluetooth. The listener is called
	// synchronously, before this method returns.
	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	listener.callback(adapter != null && adapter.isEnabled());
    }
}
