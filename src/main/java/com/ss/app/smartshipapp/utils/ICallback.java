/*
 * Callback with no arguments and no result.
 */
package com.ss.app.smartshipapp.utils;

public interface ICallback {
    void callback();
}
