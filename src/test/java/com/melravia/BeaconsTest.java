/*
 * Checks that app.beacons syncs the beacons array of the app JSON into DBBeaconsAdapter and
 * reports back once per run. Beacons are matched by id: a listed beacon is updated in place, and
 * one dropped from the JSON stays in the table with enabled set to 0. An empty or missing array
 * still calls back.
 */
package com.melravia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconsTest {

    private final AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Counts the results from every beacons run in one test.
     */
    private int callbacks;

    private void beacons(String appJson) throws Exception {
	AppsBuilderApplication.setJsonApp(app, new JSONObject(appJson));
	app.beacons(activity, result -> callbacks++);
    }

    @Test
    public void beaconsAreUpdatedByIdAndDroppedOnesDisabled() throws Exception {
	beacons("{beacons:[{id:1,enabled:true,uuid:'u1',major:1,minor:2,message:'hi'},{id:2,enabled:true,uuid:'u2'}]}");
	// The second run drops beacon 2 and changes minor, message and latitude on beacon 1.
	beacons("{beacons:[{id:1,enabled:true,uuid:'u1',major:1,minor:3,message:'new',latitude:45.5}]}");
	assertEquals(2, callbacks);

	DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
	Cursor cursor = db.getAllBeacons();
	cursor.moveToFirst();
	// Reads by column index: 0 _id, 1 enabled, 2 uuid, 4 minor, 7 message, 6 latitude.
	assertEquals("1 1 u1 3 new 45.5", cursor.getInt(0) + " " + cursor.getInt(1) + " " + cursor.getString(2) + " " + cursor.getInt(4) + " " + cursor.getString(7) + " " + cursor.getDouble(6));
	cursor.moveToNext();
	// Beacon 2 is still stored, but now disabled.
	assertEquals("2 0 u2", cursor.getInt(0) + " " + cursor.getInt(1) + " " + cursor.getString(2));
	assertEquals(2, cursor.getCount());
	cursor.close();
	db.close();
    }

    @Test
    public void noBeaconsCallBackAtOnce() throws Exception {
	beacons("{beacons:[]}");
	beacons("{}");
	// Both runs called back, so nothing in the chain is left waiting.
	assertEquals(2, callbacks);
    }
}
