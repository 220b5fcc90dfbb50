package com.ss.app.smartshipapp.utils;

import org.json.JSONObject;

/**
 * Result of an HttpRequest call: onSuccess gets the reply's "Data" object, onFailure the message.
 */
public interface ResponseHandler {
    void onSuccess(int statusCode, JSONObject data);

    void onFailure(int statusCode, String message);
}
