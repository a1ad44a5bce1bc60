/*
 * Stand-in for the Facebook SDK's Session, a sign-in service that is not served here. It shows no
 * login UI and talks to nobody: opening a session for read opens it at once with a new token and
 * calls the callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

    public interface StatusCallback {
	void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    /** Nothing is ever saved into a Bundle here, so there is nothing to restore. */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
	return null;
    }

    public static void setActiveSession(Session session) {
	activeSession = session;
    }

    public static Session getActiveSession() {
	return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
	Session session = new Session();
	setActiveSession(session);
	session.openForRead(new OpenRequest(activity).setCallback(callback));
	return session;
    }

    public void openForRead(OpenRequest request) {
	accessToken = UUID.randomUUID().toString();
	state = SessionState.OPENED;
	if (request.callback != null)
	    request.callback.call(this, state, null);
    }

    public void closeAndClearTokenInformation() {
	accessToken = null;
	state = SessionState.CLOSED;
    }

    public SessionState getState() {
	return state;
    }

    public boolean isOpened() {
	return state == SessionState.OPENED;
    }

    public boolean isClosed() {
	return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
	return accessToken;
    }

    public static class Builder {
	public Builder(Context context) {
	}

	public Builder setApplicationId(String applicationId) {
	    return this;
	}

	public Session build() {
	    return new Session();
	}
    }

    public static class OpenRequest {
	private StatusCallback callback;

	public OpenRequest(Activity activity) {
	}

	public OpenRequest setCallback(StatusCallback callback) {
	    this.callback = callback;
	    return this;
	}
    }
}
