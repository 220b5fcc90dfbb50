/*
 * Holds one auth token string, stored and returned unchanged.
 */
package com.ss.app.smartshipapp.objects;

public class RequestBase {
    private String AuthToken;

    public String getAuthToken() {
        return AuthToken;
    }

    public void setAuthToken(String authToken) {
        AuthToken = authToken;
    }
}
