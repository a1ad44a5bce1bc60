/*
 * Runs the app once from a JSON file and prints what appears on screen. It copies the file to the
 * cached-JSON path and starts AppsBuilderMain. It then idles the main looper for a while so that
 * answers from the network reach the UI, and walks the visible view tree.
 */
package com.melravia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: README's start command runs it. It puts the app JSON file named by -Djson where the
 * app reads its cached JSON, starts the app as Android would, under Robolectric, and prints what
 * the screen then shows. The server replacement of stubs/server must be running.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
	AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
	// The same path that Utilities.getCacheJsonFile reads, built from the path_cache and app_id
	// resources.
	File file = new File(String.format(app.getString(R.string.path_cache), app.getString(R.string.app_id)), "app.json");
	file.getParentFile().mkdirs();
	// REPLACE_EXISTING lets repeated runs overwrite the JSON of an earlier run.
	Files.copy(Paths.get(System.getProperty("json")), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

	Activity main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
	// That is 40 x 50 ms, about 2 seconds of waiting. Volley delivers answers on the main thread,
	// so the looper is idled after every pause for them to reach the views.
	for (int i = 0; i < 40; i++) {
	    Thread.sleep(50);
	    shadowOf(Looper.getMainLooper()).idle();
	}
	System.out.println("The screen shows:");
	print(main.findViewById(android.R.id.content), "");
    }

    /**
     * Hidden views are skipped with all their children. EditText is tested before TextView because
     * it is a TextView, and WebView is tested before ViewGroup because it is a ViewGroup. Fields
     * print their hint, and text views with a click listener print as buttons.
     */
    private static void print(View view, String indent) {
	if (view.getVisibility() != View.VISIBLE) {
	    return;
	}
	if (view instanceof WebView) {
	    System.out.println(indent + "[page] " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
	} else if (view instanceof EditText) {
	    System.out.println(indent + "[field] " + ((EditText) view).getHint());
	} else if (view instanceof TextView) {
	    System.out.println(indent + (view.hasOnClickListeners() ? "[button] " : "") + ((TextView) view).getText());
	} else if (view instanceof ViewGroup) {
	    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		print(((ViewGroup) view).getChildAt(i), indent + "  ");
	    }
	}
    }
}
