/*
 * Holds the app-wide state of a Volley, Facebook SDK and Google Play services based Android app.
 * This includes the parsed app JSON, layout flags, the server URL, a shared image queue and
 * loader, a media player, and many settings kept in one SharedPreferences file under
 * AB_SHARED_PREFERENCES. A launcher activity calls init first; it resets the flags, reads the demo
 * and GPS resources, stores the server, registers the device and reports DEMO, RELEASE or PUSH
 * through its callback. Later startup steps (checkAuthApp, mailingList, promoPopup, beacons) each
 * report back through a listener. The Facebook login stores its activity and listener here for the
 * session callback to use.
 */
package com.melravia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.melravia.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Implements Session.StatusCallback so it can pass itself to Facebook sessions; every state change
 * then arrives in call(), which hands it to facebookView.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    private static final String TAG = "AppsBuilderApplication";

    /**
     * Static cache of the whole app configuration, shared by all callers; getJsonApp fills it
     * lazily from preferences or the cache file, and setJsonApp replaces and persists it.
     */
    private static JSONObject jsonApp = null;
    /**
     * Set by init from R.string.demo; getServer reads it to decide whether the stored server URL
     * is used at all.
     */
    private static boolean demo = false;
    /**
     * Zero means not set yet; getAppId then parses R.string.app_id on demand.
     */
    private static int APP_ID;
    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    private boolean noLandscape;
    private boolean gpsEnabled;
    private FFmpegMediaPlayer player;
    /**
     * Only used in demo mode; in release mode getServer overwrites it with R.string.baseurl on
     * every call.
     */
    private String server;
    /**
     * 4 * 1024 * 1024 = 4194304, passed once to BitmapLruImageCache when the image loader is first
     * built.
     */
    private static final int MEMORY_CACHE = 4 * 1024 * 1024; // 4 mb
    private static ImageLoader.ImageCache mImageCache;
    private static ImageLoader mImageLoader;

    /**
     * getGoogleServicesLocationClient asks AppsBuilderExtra to set this up when it is null and
     * then returns whatever the field holds, which can still be null.
     */
    public static LocationClient mLocationClient;

    /**
     * Created and started on first use by getRequestImgQueue; every later caller shares the same
     * queue.
     */
    private static RequestQueue requestImgQueue;
    public boolean facebookSessionStarted = false;
    /**
     * Set by facebookLoginClicked and read later by facebookView on the session callback, so a
     * login click must come before any session state change is handled.
     */
    private Activity activity;
    private OnABAuthListener authCallback;
    /**
     * Holds the last feed parsed by getFeed and is returned again when a later parse fails.
     */
    private JSONObject feeds;
    private static WebView advWebView;

    public static final int MENU_PROFILE = 16777202;
    public static final int MENU_LOGOUT = 16777201;

    public static final String AB_SHARED_PREFERENCES = "com.melravia.AB_SHARED_PREFERENCES";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    public static final String AB_SERVICES = "com.melravia.intent.action.services";
    public static final String AB_BEACONS_SERVICES = "com.melravia.intent.action.beacons_services";
    public static final String AB_BROADCAST = "com.melravia.intent.action.broadcast";

    public enum ABResult {
	SUCCESS, FAILED
    }

    public enum ABMode {
	DEMO, RELEASE, PUSH
    }

    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.melravia.PUSH_INTENT";

    public interface OnABAuthListener {
	void onAuthListener(ABResult result);
    }

    public interface OnJobCompleteListener {
	void callback(ABResult result);
    }

    public interface OnAsyncDownloadCompleteListener {
	void onAsyncDownloadComplete(DownloadData response);
    }

    public interface ABSwipeToRefreshListener {
	void onRefresh();
    }

    /**
     * Result passed to OnAsyncDownloadCompleteListener; _args carries the request bundle and
     * _result the raw response body, which promoPopup and facebookView parse as JSON.
     */
    static final class DownloadData {
	public Bundle _args;
	public String _result;
    }

    public interface OnAsyncDownloadQueueCompleteListener {
	void onAsyncDownloadComplete(Utilities.FileRequestQueue queue);
    }

    public interface OnAsyncJSONDownloadCompleteListener {
	void onAsyncDownloadComplete(JSONObject response);
    }

    public interface OnSuccessListener {
	void callback(boolean response);
    }

    @Override
    public void onCreate() {
	super.onCreate();

	registerToExternalPushService(getApplicationContext());
    }

    public void registerToExternalPushService(Context context) {
	getParseInfo(context);
    }

    /**
     * A push-notification launch reports PUSH at once and skips all setup, so the flags, demo mode
     * and server keep whatever values they already had in this process.
     */
    public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {

	if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
	    callback.callback(ABMode.PUSH);
	} else {
	    setAppLayoutTab(false);
	    setAppLayoutFixedMenu(false);
	    setAppLayoutTabSlide(false);
	    setNoLandscape(false);
	    // Only the exact string "1" turns demo mode on; any other value means release.
	    setAppDemo(getString(R.string.demo).equals("1"));
	    // Passing null makes setServer fall back to R.string.baseurl and persist that URL.
	    setServer(activity, null);
	    setGpsEnabled(getString(R.string.gps).equals("1"));

	    AppsBuilderExtra extra = new AppsBuilderExtra();

	    extra.initUserLocationRetrieve(activity, this);

	    Utilities.registerDevice(activity);

	    // Bluetooth notifications are switched back on at every non-push start, overwriting any
	    // earlier choice stored in preferences.
	    enableBluetoothNotification(getApplicationContext(), true);

	    if (isDemoApp()) {
		callback.callback(ABMode.DEMO);
	    } else {
		// Only release mode sets APP_ID here; in demo mode getAppId parses the resource lazily
		// instead. A non-numeric app_id throws NumberFormatException.
		setAppId(activity, Integer.parseInt(getString(R.string.app_id)));

		callback.callback(ABMode.RELEASE);
	    }
	}
    }

    /**
     * True only when the app JSON has a "beacons" key holding a non-empty array.
     */
    public static boolean hasBeacons(Activity activity) {
	boolean beacons = false;
	if (getJsonApp(activity).has("beacons")) {
	    JSONArray ibeacons = getJsonApp(activity).optJSONArray("beacons");
	    if (ibeacons.length() > 0) {
		beacons = true;
	    }
	}
	return beacons;
    }

    /**
     * Each call re-initialises the shared MessageBar instance for the given activity and immersive
     * flag before returning it.
     */
    public MessageBar getAbMessageBar(Activity activity, boolean immersive) {
	MessageBar abMessageBar = MessageBar.getInstance(activity);
	abMessageBar.init(activity, immersive);
	return abMessageBar;
    }

    public static LocationClient getGoogleServicesLocationClient(Context context) {
	if (mLocationClient == null) {
	    AppsBuilderExtra extra = new AppsBuilderExtra();
	    extra.setUserLocationRetrieve(context);
	}
	return mLocationClient;
    }

    private void setAppDemo(boolean isDemo) {
	AppsBuilderApplication.demo = isDemo;
    }

    public static boolean isDemoApp() {
	return demo;
    }

    /**
     * The disk cache folder is R.string.path_cache formatted with the app id, plus "/images"; for
     * a pattern "/cache/%s" and id "7" it is "/cache/7/images". The activity is only used on the
     * first call.
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
	if (requestImgQueue == null) {
	    requestImgQueue = new RequestQueue(new DiskBasedCache(new File(String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
	    requestImgQueue.start();
	}
	return requestImgQueue;
    }

    public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
	getRequestImgQueue(activity).add(imageRequest);
    }

    /**
     * The 4 MB memory cache and the loader are built together once, on top of the shared request
     * queue.
     */
    public static ImageLoader getImageLoader(Activity activity) {

	if (mImageLoader == null) {
	    mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
	    mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
	}
	return mImageLoader;
    }

    public boolean noLandscape() {
	return noLandscape;
    }

    public void setNoLandscape(boolean enabled) {
	this.noLandscape = enabled;
    }

    private void setGpsEnabled(Boolean enabled) {
	this.gpsEnabled = enabled;
    }

    public boolean getGpsEnabled() {
	return this.gpsEnabled;
    }

    /**
     * Both flags go to the shared preferences file and are read back by getButtonLogoutEnabled and
     * isButtonMenuLogoutHome, each defaulting to false.
     */
    public void setButtonLogout(Context context, boolean enabled, boolean home) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
	editor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
    }

    public boolean getButtonLogoutEnabled(Context context) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    public void enableBluetoothNotification(Context context, boolean enabled) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
    }

    public boolean isEnabledBluetoothNotification(Context context) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	return settings.getBoolean("enabled_bluetooth_notification", false);
    }

    public boolean isAppLayoutTab() {
	return isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean enabled) {
	isLayoutFixedMenu = enabled;
    }

    public boolean isAppLayoutFixedMenu() {
	return isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean enabled) {
	isLayoutTab = enabled;
    }

    public boolean isAppLayoutTabSlide() {
	return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean enabled) {
	isLayoutTabSlide = enabled;
    }

    /**
     * When all three values are null the "urbanairship" entry is removed. Otherwise they are
     * stored as one JSON string, and a null value leaves its key out, because org.json put with
     * null removes the mapping.
     */
    public static void setUrbanairshipInfo(Context context, String gcmSender, String appKey, String appSecret) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	if (gcmSender == null && appKey == null && appSecret == null) {
	    editor.remove("urbanairship").commit();
	    return;
	}
	JSONObject infos = new JSONObject();
	try {
	    infos.put("gcm_sender", gcmSender);
	    infos.put("app_key", appKey);
	    infos.put("app_secret", appSecret);
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	editor.putString("urbanairship", infos.toString()).commit();
    }

    /**
     * A missing entry parses as an empty object; stored text that is not valid JSON yields null.
     */
    public JSONObject getUrbanairshipInfo(Context context) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	JSONObject result;
	try {
	    result = new JSONObject(settings.getString("urbanairship", "{}"));
	} catch (JSONException e) {
	    e.printStackTrace();
	    result = null;
	}
	return result;
    }

    public static void setParseInfo(Context context, String applicationId, String clientKey) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	if (applicationId == null && clientKey == null) {
	    editor.remove("parse").commit();
	} else {
	    JSONObject infos = new JSONObject();
	    try {
		infos.put("application_id", applicationId);
		infos.put("client_key", clientKey);
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	    editor.putString("parse", infos.toString()).commit();
	}
    }

    /**
     * Returns an empty object both when nothing is stored and when the stored text fails to parse,
     * so callers never get null.
     */
    public JSONObject getParseInfo(Context context) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	JSONObject result;
	try {
	    result = new JSONObject(settings.getString("parse", "{}"));
	} catch (JSONException e) {
	    e.printStackTrace();
	    result = new JSONObject();
	}
	return result;
    }

    /**
     * Stores the current epoch time in milliseconds; getTimeoutAuthentication returns -1 until
     * this has run once.
     */
    public void setTimeoutAuthentication(Context context) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    public long getTimeoutAuthentication(Context context) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	return settings.getLong("auth_timeout", -1);
    }

    /**
     * True only on the first call after install or after the preferences are cleared; the call
     * itself writes false, so every later call returns false.
     */
    public boolean isFirstStart(Context context) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	Boolean firstStart = settings.getBoolean("first_start", true);
	if (firstStart)
	    settings.edit().putBoolean("first_start", false).commit();
	return firstStart;
    }

    public static void setAppsBuilderId(Context context, String abId) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	settings.edit().putString("appsbuilderid", abId).commit();
    }

    /**
     * Returns an empty string when no id has been stored.
     */
    public static String getAppsBuilderId(Context context) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	return settings.getString("appsbuilderid", "");
    }

    public void setAppId(final Activity activity, int appId) {
	APP_ID = appId;
    }

    /**
     * A null or empty argument falls back to R.string.baseurl. The result is written to the
     * application's own preferences, not the activity's.
     */
    public void setServer(Activity activity, String server) {
	if (server != null && !TextUtils.isEmpty(server)) {
	    this.server = server;
	} else {
	    this.server = activity.getString(R.string.baseurl);
	}

	SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();

	editor.putString("server", this.server).commit();
    }

    /**
     * Release mode always returns R.string.baseurl. Demo mode uses the in-memory value, then the
     * stored "server" entry, then the resource URL.
     */
    public String getServer() {
	if (!AppsBuilderApplication.isDemoApp()) {
	    this.server = getString(R.string.baseurl);
	} else {
	    if (this.server == null) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		this.server = settings.getString("server", getString(R.string.baseurl));
	    }

	}
	return server;
    }

    /**
     * Parses R.string.app_id only while APP_ID is still zero, so a value set by setAppId wins.
     */
    public static int getAppId(Context context) {
	if (APP_ID == 0)
	    APP_ID = Integer.parseInt(context.getString(R.string.app_id));
	return APP_ID;
    }

    /**
     * One-shot handoff: the feed JSON is stored under the current time in milliseconds as its key,
     * and the caller passes that key to getFeed. Two calls in the same millisecond use the same
     * key, so the second overwrites the first.
     */
    public String setNextFeed(Activity activity, JSONObject feeds) {
	String key = String.valueOf(System.currentTimeMillis());
	try {
	    activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return key;
    }

    /**
     * Reads the entry and then deletes it, so each key works once. A missing key reads as "",
     * which fails to parse, and the previously held feeds object (null if none) is returned.
     */
    public JSONObject getFeed(Activity activity, String key) {
	String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
	activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
	try {
	    feeds = new JSONObject(sFeeds);
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return feeds;
    }

    /**
     * A null argument is ignored and leaves both the cache and the stored copy unchanged.
     */
    public static void setJsonApp(Context context, JSONObject infos) {
	if (infos != null) {
	    jsonApp = infos;
	    SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();

	    editor.putString("json", infos.toString()).commit();
	}
    }

    /**
     * Reads the preferences first and then the cache file. If parsing fails, jsonApp stays null,
     * the result is null and the next call tries again.
     */
    public static JSONObject getJsonApp(Context context) {
	if (jsonApp == null) {
	    String sInfos = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");
	    // if SharedPreferences is clear, take the cached json
	    if (TextUtils.isEmpty(sInfos)) {
		sInfos = Utilities.getCacheJsonFile(context);
	    }
	    try {
		jsonApp = new JSONObject(sInfos);
	    } catch (JSONException e) {
		e.printStackTrace();
	    }

	    // Copies a value that came from the cache file into the preferences for the next cold
	    // start. setJsonApp ignores a null jsonApp, and getAppId throws if app_id is not numeric.
	    if (AppsBuilderApplication.getAppId(context) != 0) {
		setJsonApp(context, jsonApp);
	    }
	}
	return jsonApp;
    }

    public void setFacebookPreferences(boolean authentication) {
	SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	settings.edit().putBoolean("facebookAuth", authentication).commit();
    }

    public boolean getFacebookAuthenticate() {
	SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	return settings.getBoolean("facebookAuth", false);
    }

    public void setMailingListRegistered(boolean registered) {
	SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	settings.edit().putBoolean("mailing_list", registered).commit();
    }

    public boolean getMailingListRegistered() {
	SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	return settings.getBoolean("mailing_list", false);
    }

    public FFmpegMediaPlayer getMediaPlayer() {
	if (player == null) {
	    player = new FFmpegMediaPlayer();
	}
	return player;
    }

    /**
     * SUCCESS only when the JSON is non-null and has a non-empty "categories" array; a missing,
     * empty or non-array value gives FAILED.
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {
	if (jsonApp != null && jsonApp.has("categories") && jsonApp.optJSONArray("categories").length() > 0) {
	    return ABResult.SUCCESS;
	} else {
	    return ABResult.FAILED;
	}
    }

    public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
	Utilities.logout(activity, callback);
    }

    /**
     * With no pageoption.auth object, or auth.enable false, this reports SUCCESS at once on the
     * calling thread. When the auth object exists without "enable", the check counts as enabled
     * and Utilities.checkForAppAuth runs on the UI thread and reports through the listener.
     */
    public void checkAuthApp(Activity activity, View view, JSONObject json, OnABAuthListener listener, boolean isHome) {
	JSONObject auth = null;
	boolean enable = false;
	try {
	    if (json != null && json.has("pageoption"))
		auth = json.optJSONObject("pageoption").optJSONObject("auth");
	    if (auth != null)
		enable = auth.optBoolean("enable", true);
	} catch (NullPointerException e) {
	    e.printStackTrace();
	}

	if (auth == null || !enable) {
	    listener.onAuthListener(ABResult.SUCCESS);
	} else {
	    prepareRunnableMainThread(activity, new Runnable() {
		@Override
		public void run() {
		    Utilities.checkForAppAuth(activity, view, listener, isHome);
		}
	    });
	}

    }

    /**
     * A null parent drops the runnable silently, so any callback it would have fired never
     * happens.
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
	if (parent != null) {
	    parent.runOnUiThread(runnable);
	}
    }

    /**
     * The logout buttons are turned off only when pageoption exists without an "auth" key; a
     * missing pageoption leaves the stored flags unchanged.
     */
    public void checkForAuth(Activity activity) {
	JSONObject jsonApp = getJsonApp(activity);
	try {
	    JSONObject pageoption = jsonApp.optJSONObject("pageoption");
	    if (pageoption != null && !pageoption.has("auth")) {
		setButtonLogout(activity, false, false);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
	JSONObject mailingList = Utilities.getMailingListEnabled(activity);
	// The prompt appears only when the mailing list is enabled and the user has not registered or
	// declined before. Every other case reports SUCCESS at once.
	if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {

	    final String mailingListMessageThanks = mailingList.optString("message_thx", "");
	    final String mailingListMessage = mailingList.optString("message", "");

	    final Runnable yesClick = new Runnable() {
		@Override
		public void run() {
		    boolean cancel = false;
		    Utilities.hideSoftwareKeyboard(activity);
		    // The email field is looked up through the activity, not the inflated view, so it must
		    // already be part of the activity's layout.
		    EditText emailView = activity.findViewById(R.id.email);
		    String emailSet = emailView.getText().toString();
		    EmailValidator ev = EmailValidator.getInstance();
		    // An empty or invalid address only shows a retry message; the callback is not called,
		    // so the flow waits for another submit.
		    if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
			cancel = true;
		    }
		    MessageBar mMessageBar = getAbMessageBar(activity, false);
		    if (cancel) {
			mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
			    @Override
			    public void onMessageClick() {
			    }
			});
		    } else {
			// The registered flag is saved before the request goes out. getRemoteFile gets no
			// listener here, so the server's answer is not checked.
			setMailingListRegistered(true);
			activity.findViewById(R.id.login).setVisibility(View.GONE);

			final HashMap<String, String> data = new HashMap<String, String>();
			String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
			data.put("email", emailSet);

			Utilities.getRemoteFile(activity, sUrl, data, null, false);

			mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
			    @Override
			    public void onMessageClick() {
				callback.callback(ABResult.SUCCESS);
			    }
			});
		    }
		}

	    };
	    // Declining also sets the registered flag, so the prompt is never shown again.
	    final Runnable noClick = new Runnable() {
		@Override
		public void run() {
		    setMailingListRegistered(true);
		    callback.callback(ABResult.SUCCESS);
		}
	    };

	    prepareRunnableMainThread(activity, new Runnable() {
		@Override
		public void run() {
		    View view = Utilities.inflateLoginView(activity);
		    Utilities.prepareDialogStyle(activity, view);

		    TextView messageView = view.findViewById(R.id.message);
		    EditText emailView = view.findViewById(R.id.email);

		    messageView.setText(mailingListMessage);
		    emailView.setHint("email@");
		    emailView.setText("");
		    emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		    emailView.setVisibility(View.VISIBLE);

		    // The prompt stays open until yesClick or noClick runs; only those report back to the
		    // caller.
		    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);

		}
	    });
	} else {
	    callback.callback(ABResult.SUCCESS);
	}
    }

    /**
     * Asks the server for a promo message for this app id. An empty message reports SUCCESS at
     * once; otherwise the HTML is shown in a popup and SUCCESS comes when its OK button is
     * pressed.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
	Utilities.hideSoftwareKeyboard(activity);
	AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
	String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));

	Utilities.getRemoteFile(activity, url, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
	    @Override
	    public void onAsyncDownloadComplete(DownloadData response) {
		try {
		    final String content = new JSONObject(response._result).optString("message");
		    if (TextUtils.isEmpty(content)) {
			listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
		    } else {
			final ViewGroup container = activity.findViewById(android.R.id.content);
			// Posting to the content view moves the inflation and the WebView work onto the UI
			// thread's message queue.
			container.post(new Runnable() {
			    @Override
			    public void run() {
				AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
				// inflate with a root attaches the promo layout to the content view and returns
				// that root, so the container is found by id inside it.
				final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
				mContainer.setVisibility(View.VISIBLE);
				WebView mWebView = mContainer.findViewById(R.id.content);
				TextView mButton = mContainer.findViewById(R.id.mbButton);
				mButton.setText("OK");
				mButton.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					mContainer.setVisibility(View.INVISIBLE);
					listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
				    }
				});
				// Relative links and resources in the HTML resolve against the server URL.
				mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
			    }
			});
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
		}
	    }
	}, false);

    }

    /**
     * Walks an index path through "categories" and "child" arrays; the last index picks the node
     * whose "child" array is replaced. For [2,0] the node is categories[2].child[0]. This changes
     * only the in-memory cache, not the stored copy.
     */
    public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
	if (position == null || position.size() == 0)
	    return;

	JSONObject parentCategory;
	JSONArray categories;
	try {
	    categories = getJsonApp(activity).getJSONArray("categories");

	    int i;
	    // Every index but the last descends one level into that entry's "child" array; i ends at
	    // position.size() - 1 for the final lookup.
	    for (i = 0; i < position.size() - 1; i++) {
		categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
	    }

	    parentCategory = categories.getJSONObject(position.get(i));

	    parentCategory.put("child", childCategories);
	} catch (JSONException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Same path walk as addContentToTree but read-only. A null or empty path returns the whole app
     * JSON, and a bad path or missing configuration returns null.
     */
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {
	JSONObject json = getJsonApp(activity);
	if (positions == null || positions.size() == 0)
	    return json;
	try {

	    JSONArray categories;
	    try {
		categories = json.getJSONArray("categories");

		int i;
		for (i = 0; i < positions.size() - 1; i++) {
		    categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
		}
		json = categories.getJSONObject(positions.get(i));
	    } catch (NullPointerException e) {
		e.printStackTrace();
		json = null;
	    }

	} catch (JSONException e) {
	    e.printStackTrace();
	    json = null;
	}
	return json;
    }

    /**
     * A session is restored from savedInstanceState when possible, otherwise built with the given
     * Facebook app id. It is made active, and a cached token is opened silently.
     */
    public void facebookLoginClicked(final Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {
	this.activity = activity;
	this.authCallback = callback;
	Session session = null;
	if (session == null) {
	    if (savedInstanceState != null) {
		session = Session.restoreSession(activity, null, this, savedInstanceState);
	    }
	    if (session == null) {
		session = new Session.Builder(activity).setApplicationId(facebookId).build();
	    }
	    Session.setActiveSession(session);
	    if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
		session.openForRead(new Session.OpenRequest(activity).setCallback(AppsBuilderApplication.this));
	    }
	}

	// In CREATED state it opens directly; in CLOSED or CLOSED_LOGIN_FAILED it goes through
	// openActiveSession with login UI allowed. Without network only a message is shown and the
	// listener is never called.
	if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
	    if (Utilities.isNetworkAvailable(activity)) {
		if (!session.isOpened() && !session.isClosed()) {
		    facebookSessionStarted = true;
		    session.openForRead(new Session.OpenRequest(activity).setCallback(AppsBuilderApplication.this));
		} else {
		    Session.openActiveSession(activity, true, AppsBuilderApplication.this);
		    facebookSessionStarted = true;
		}
	    } else {
		((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
	    }

	}
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
	facebookView(session);

    }

    /**
     * Only an opened session does anything here; other states produce no callback.
     */
    private void facebookView(final Session session) {
	if (session.isOpened()) {
	    setFacebookPreferences(true);

	    // The token upload runs on a new thread, and SUCCESS is reported right away without
	    // waiting for the server's reply.
	    new Thread(new Runnable() {
		@Override
		public void run() {
		    final AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());

		    final HashMap<String, String> data = new HashMap<String, String>();
		    String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));
		    data.put("token", session.getAccessToken());

		    Utilities.getRemoteFile(getApplicationContext(), url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
			    String sResponse = response._result;
			    try {
				JSONObject jResponse = new JSONObject(sResponse);
				// A reply without "user_profile" makes opt return null and toString throw; the
				// empty catch then leaves the stored profile unchanged.
				app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
			    } catch (Exception e) {

			    }
			}
		    }, false);
		}
	    }).start();

	    authCallback.onAuthListener(ABResult.SUCCESS);

	} else if (facebookSessionStarted && session.isClosed()) {

	}
    }

    /**
     * Closes the active session, clears its token and records Facebook auth as false; an already
     * closed session changes nothing.
     */
    public void onClickLogout(Activity activity) {
	AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
	Session session = Session.getActiveSession();
	if (!session.isClosed()) {
	    session.closeAndClearTokenInformation();
	    app.setFacebookPreferences(false);
	}
    }

    /**
     * Syncs the "beacons" array from the app JSON into the local database, then checks Bluetooth
     * before reporting SUCCESS. Without beacons it reports SUCCESS at once.
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {
	if (!hasBeacons(activity)) {
	    callback.callback(ABResult.SUCCESS);
	} else {
	    JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
	    JSONArray ibeacons = json.optJSONArray("beacons");

	    if (ibeacons != null && ibeacons.length() > 0) {
		List<Integer> ids = new ArrayList<Integer>();

		DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
		dbHelper.open();

		// All rows are disabled first, so beacons missing from the JSON stay in the database but
		// inactive, while listed ones get their "enabled" value from the JSON.
		dbHelper.disableAllBeacons();

		Cursor cursor = dbHelper.getAllBeacons();
		while (cursor.moveToNext()) {
		    ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
		}
		cursor.close();

		for (int x = 0; x < ibeacons.length(); x++) {
		    JSONObject ibeacon = ibeacons.optJSONObject(x);

		    // Ids already in the database are updated and new ones inserted; an entry without "id"
		    // uses optInt's default of 0.
		    if (ids.contains(ibeacon.optInt("id"))) {
			dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
				ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"),
				ibeacon.optInt("timeout"));
		    } else {
			dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
				ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"),
				ibeacon.optInt("timeout"));
		    }
		}
		dbHelper.close();
		Utilities.verifyBluetooth(activity, new OnSuccessListener() {
		    @Override
		    public void callback(boolean response) {
			// SUCCESS is reported whatever Bluetooth check result arrives in response.
			callback.callback(ABResult.SUCCESS);
		    }
		});
	    }
	}
    }

    /**
     * SHARED PREFERENCES
     * 
     */

    public void setUserProfile(Context context, String profile) {
	// Stores the raw profile text; facebookView writes the server's "user_profile" value here.
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	settings.edit().putString("user_profile", profile).commit();
    }

    public String getUserProfile(Context context) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	// Returns an empty string when no profile has been stored.
	return settings.getString("user_profile", "");
    }

    public boolean enabledUserProfile(Context context) {
	String profile = getUserProfile(context);
	// Needs more than three characters; "" and "{}" give false, while "{\"a\":1}" gives true.
	return profile.length() > 3;
    }
}
