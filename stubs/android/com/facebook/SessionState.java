/* Stand-in for the Facebook SDK's SessionState (see Session): the states that the app looks at. */
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
