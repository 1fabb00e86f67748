// Stand-in for the channel SDK's sign-in result (the real SDK can't be had here); see README.
package com.myx.sdk.inner.base;

public class LoginResult {
    private final String sessionId;
    private final String username;

    public LoginResult(String sessionId, String username) {
        this.sessionId = sessionId;
        this.username = username;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUsername() {
        return username;
    }
}
