/*
 * Robolectric tests for the AppsBuilderApplication state that other code relies on. They cover
 * where the app JSON is loaded from and when it is kept, the category tree, the shared image queue
 * and loader, one-shot feeds, push settings, the first-start and profile flags, the message bar,
 * the location client and the media player. Static fields persist between tests, so the tests
 * reset them through reflection or direct assignment where the order matters.
 */
package com.melravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.LruCache;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.google.android.gms.location.LocationClient;
import com.melravia.AppsBuilderApplication.ABResult;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderApplicationTest {

    private final AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences preferences = app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    /**
     * "1234" is the app id the tests run with (AppsBuilderMainTest asserts it), so this matches
     * the path that getCacheJsonFile reads.
     */
    private final String cachePath = String.format(app.getString(R.string.path_cache), "1234");

    /**
     * Reads a private static field of AppsBuilderApplication through reflection.
     */
    private static Object field(String name) throws Exception {
	Field field = AppsBuilderApplication.class.getDeclaredField(name);
	field.setAccessible(true);
	return field.get(null);
    }

    /**
     * Clears the static jsonApp, so the next getJsonApp must load it again from the cached file or
     * from preferences.
     */
    private static void forgetJsonApp() throws Exception {
	Field field = AppsBuilderApplication.class.getDeclaredField("jsonApp");
	field.setAccessible(true);
	field.set(null, null);
    }

    @Test
    public void appJsonIsReadFromTheCachedFileThenFromPreferences() throws Exception {
	File file = new File(cachePath, "app.json");
	file.getParentFile().mkdirs();
	Files.writeString(file.toPath(), "{categories:[{name:'Home'}]}");
	forgetJsonApp();
	// The first load reads the file. The file is deleted at once, so the second load below can
	// only succeed from preferences.
	JSONObject json = AppsBuilderApplication.getJsonApp(app);
	file.delete();
	// A successful integrity check is what copies the JSON into the "json" preference.
	assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, json));
	assertEquals(json.toString(), preferences.getString("json", ""));

	forgetJsonApp();
	assertEquals(json.toString(), AppsBuilderApplication.getJsonApp(app).toString());
	// An empty categories array fails the check, and so does a null JSON.
	assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{categories:[]}")));
	assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
    }

    @Test
    public void categoryTreeTakesChildrenAtAPath() throws Exception {
	AppsBuilderApplication.setJsonApp(app, new JSONObject("{categories:[{},{child:[{name:'a'}]}]}"));
	// The path [1, 0] walks categories[1] and then its child[0], and the array given is added
	// there as that node's children.
	app.addContentToTree(activity, new ArrayList<Integer>(List.of(1, 0)), new JSONArray("[{name:'b'}]"));
	// The path [1, 0, 0] reaches the "b" just added below categories[1].child[0].
	assertEquals("b", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(List.of(1, 0, 0))).getString("name"));
	// An index past the end of categories gives null rather than throwing.
	assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(List.of(5))));
    }

    @Test
    public void imagesShareOneQueueCachedOnDiskAndOneLoader() throws Exception {
	RequestQueue queue = AppsBuilderApplication.getRequestImgQueue(activity);
	assertSame(queue, AppsBuilderApplication.getRequestImgQueue(activity));
	// The disk cache lives in an images folder under the app's cache path.
	assertEquals(new File(cachePath + "/images"), ((DiskBasedCache) queue.getCache()).getFileForKey("url").getParentFile());
	assertSame(AppsBuilderApplication.getImageLoader(activity), AppsBuilderApplication.getImageLoader(activity));
	// 4194304 bytes is 4 MiB (4 * 1024 * 1024).
	assertEquals(4194304, ((LruCache<?, ?>) field("mImageCache")).maxSize());
    }

    @Test
    public void feedIsReadBackOnce() throws Exception {
	String key = app.setNextFeed(activity, new JSONObject("{a:1}"));
	assertEquals(1, app.getFeed(activity, key).getInt("a"));
	// Reading a feed removes its preference key, so each feed can be read once.
	assertFalse(preferences.contains(key));
    }

    @Test
    public void pushServiceSettingsAreStoredAsJson() throws Exception {
	AppsBuilderApplication.setParseInfo(app, "id", null);
	assertEquals("{\"application_id\":\"id\"}", app.getParseInfo(app).toString());
	AppsBuilderApplication.setParseInfo(app, null, null);
	// A null id removes the "parse" entry instead of storing JSON with no id.
	assertFalse(preferences.contains("parse"));
	AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "key", "secret");
	assertEquals("key", app.getUrbanairshipInfo(app).getString("app_key"));
    }

    @Test
    public void firstStartAndUserProfileFollowTheirRules() {
	assertTrue(app.isFirstStart(app));
	// The first call both answers true and records the start, so every later call answers false.
	assertFalse(app.isFirstStart(app));
	app.setUserProfile(app, "{}");
	// An empty profile object counts as signed out.
	assertFalse(app.enabledUserProfile(app));
	app.setUserProfile(app, "{\"a\":1}");
	assertTrue(app.enabledUserProfile(app));
    }

    @Test
    public void messageBarButtonHidesItAndCallsTheListener() {
	boolean[] clicked = { false };
	app.getAbMessageBar(activity, false).show("Saved", "UNDO", -1, () -> clicked[0] = true);
	View bar = activity.findViewById(R.id.messagebar);
	assertEquals("Saved", ((TextView) bar.findViewById(R.id.mbMessage)).getText().toString());
	bar.findViewById(R.id.mbButton).performClick();
	assertTrue(clicked[0]);
	assertEquals(View.GONE, bar.getVisibility());
	// The same bar is reused in immersive mode, and a null listener is allowed.
	app.getAbMessageBar(activity, true).show("Offline", "OK", -1, null);
	bar.findViewById(R.id.mbButton).performClick();
	assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void locationClientIsMadeConnectedOnce() {
	// Cleared so that the getter has to build and connect a new client.
	AppsBuilderApplication.mLocationClient = null;
	LocationClient client = AppsBuilderApplication.getGoogleServicesLocationClient(app);
	assertTrue(client.isConnected());
	assertSame(client, AppsBuilderApplication.getGoogleServicesLocationClient(app));
    }

    @Test
    public void mediaPlayerIsOnePerApplication() {
	assertSame(app.getMediaPlayer(), app.getMediaPlayer());
    }
}
