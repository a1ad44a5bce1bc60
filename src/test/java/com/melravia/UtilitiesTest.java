package com.melravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.melravia.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest extends WithBackend {

    private final AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
    /**
     * Collects callback results in the order they arrive.
     */
    private final List<Object> results = new ArrayList<Object>();

    private AppsBuilderMain start(String appJson) throws Exception {
	AppsBuilderApplication.setJsonApp(app, json(appJson));
	return Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
    }

    private static void answer(Activity activity, String email, String password) {
	((EditText) activity.findViewById(R.id.email)).setText(email);
	((EditText) activity.findViewById(R.id.password)).setText(password);
	activity.findViewById(R.id.yes).performClick();
    }

    private static String message(Activity activity) {
	return ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
	// A view that was never inflated counts as not shown.
	View view = activity.findViewById(id);
	return view != null && view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void signInAtStartChecksTheCredentialsWithTheServer() throws Exception {
	AppsBuilderMain main = start("{categories:[{}],pageoption:{auth:{}}}");
	// The launcher signs in as the home screen, so the no button is hidden and the dialog cannot
	// be skipped.
	assertFalse(shown(main, R.id.no));

	answer(main, "ann@example.com", "");
	// Caught locally: an empty password never reaches the server.
	assertEquals("Please insert email and password.", message(main));
	answer(main, "ann@example.com", "wrong");
	waitFor(() -> message(main).equals("Wrong email or password."));
	// After the server rejects the password, the dialog stays open for another try.
	assertTrue(shown(main, R.id.login));
	answer(main, "ann@example.com", "secret");
	waitFor(() -> app.enabledUserProfile(app));

	assertEquals("{\"email\":\"ann@example.com\"}", app.getUserProfile(app));
	assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
	assertTrue(app.getTimeoutAuthentication(app) > 0);
	assertFalse(shown(main, R.id.login));
	// With sign-in done and no mailing list option, the chain goes on to the promo popup.
	waitFor(() -> shown(main, R.id.promopopupContainer));
    }

    @Test
    public void signInIsSkippedOrLeftByItsRules() throws Exception {
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	// No view is needed here, because with auth disabled or absent the call succeeds without
	// showing anything.
	app.checkAuthApp(activity, null, json("{pageoption:{auth:{enable:false}}}"), results::add, false);
	app.checkAuthApp(activity, null, json("{pageoption:{}}"), results::add, false);
	View view = Utilities.inflateLoginView(activity);
	app.checkAuthApp(activity, view, json("{pageoption:{auth:{}}}"), results::add, false);
	// Pressing no hides the view and reports FAILED.
	activity.findViewById(R.id.no).performClick();
	assertFalse(shown(activity, R.id.login));
	app.setUserProfile(app, "{\"email\":\"ann@example.com\"}");
	// A stored profile passes at once and leaves the view hidden.
	app.checkAuthApp(activity, view, json("{pageoption:{auth:{}}}"), results::add, true);
	assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS, ABResult.FAILED, ABResult.SUCCESS), results);
	assertFalse(shown(activity, R.id.login));
    }

    @Test
    public void mailingListSendsAValidEmailThenGoesOn() throws Exception {
	AppsBuilderMain main = start("{categories:[{}],pageoption:{mailing_list:{enable:true,message:'Join',message_thx:'Thanks'}}}");
	assertEquals("Join", ((TextView) main.findViewById(R.id.message)).getText().toString());
	// The mailing list reuses the login view with its own message and no password field.
	assertFalse(shown(main, R.id.password));

	// "bob@" is rejected before any request, and the dialog stays open.
	answer(main, "bob@", "");
	assertEquals("Please insert a valid email.", message(main));
	assertTrue(shown(main, R.id.login));
	answer(main, "bob@example.com", "");
	waitFor(() -> backend.mailingList.contains("bob@example.com"));
	assertEquals("Thanks", message(main));
	// The chain waits for the thank-you bar to be dismissed before it shows the promo popup.
	assertFalse(shown(main, R.id.promopopupContainer));
	main.findViewById(R.id.messagebar).findViewById(R.id.mbButton).performClick();
	waitFor(() -> shown(main, R.id.promopopupContainer));
    }

    @Test
    public void mailingListAnsweredNoIsNotAskedAgain() throws Exception {
	AppsBuilderMain main = start("{categories:[{}],pageoption:{mailing_list:{enable:true}}}");
	main.findViewById(R.id.no).performClick();
	// Answering no is stored, so a later mailingList call succeeds at once without asking.
	assertTrue(app.getMailingListRegistered());
	app.mailingList(main, results::add);
	assertEquals(List.of(ABResult.SUCCESS), results);
    }

    @Test
    public void promoPopupShowsTheServersMessageUntilOk() throws Exception {
	// With neither auth nor a mailing list option, startup goes straight to the promo popup.
	AppsBuilderMain main = start("{categories:[{}]}");
	waitFor(() -> shown(main, R.id.promopopupContainer));
	WebView content = main.findViewById(R.id.content);
	// The popup shows the backend's promo text for app 1234.
	assertEquals("<p>Sale</p>", shadowOf(content).getLastLoadDataWithBaseURL().data);
	main.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
	assertFalse(shown(main, R.id.promopopupContainer));

	// Even without a promo the listener is called. The finally block puts the shared promo back
	// for the other tests.
	apps.remove("1234.promo");
	try {
	    app.promoPopup(main, results::add);
	    waitFor(() -> results.size() == 1);
	} finally {
	    apps.setProperty("1234.promo", "<p>Sale</p>");
	}
    }

    @Test
    public void facebookSignInRegistersTheTokenAndSignOutClosesIt() throws Exception {
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	app.facebookLoginClicked(activity, "facebook-app", null, results::add);
	assertEquals(List.of(ABResult.SUCCESS), results);
	assertTrue(app.getFacebookAuthenticate());
	String token = Session.getActiveSession().getAccessToken();
	// The profile arrives asynchronously, after the backend exchanges the session token.
	waitFor(() -> app.getUserProfile(app).equals(backend.facebookProfiles.get(token)));

	app.onClickLogout(activity);
	// Signing out closes the Facebook session and clears the Facebook flag.
	assertTrue(Session.getActiveSession().isClosed());
	assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void logoutTellsTheServerAndClearsTheSignIn() throws Exception {
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	app.setUserProfile(app, "{\"email\":\"ann@example.com\"}");
	app.setButtonLogout(app, true, true);
	AppsBuilderApplication.setAppsBuilderId(app, "AB7");
	app.logout(activity, response -> results.add(response._result));
	waitFor(() -> results.size() == 1);
	assertEquals("{\"result\":\"ok\"}", results.get(0));
	// The id is read before the local state is cleared, so the backend records AB7.
	assertTrue(backend.logouts.contains("AB7"));
	assertFalse(app.enabledUserProfile(app) || app.getButtonLogoutEnabled(app) || app.isButtonMenuLogoutHome(app));
    }

    @Test
    public void remoteFileIsNullOnAnError() throws Exception {
	// An unknown path makes the server answer with an error, which reaches the listener as a null
	// _result.
	Utilities.getRemoteFile(app, app.getServer() + "nothing", null, response -> results.add(response._result), false);
	waitFor(() -> results.size() == 1);
	assertNull(results.get(0));
    }
}
