/*
 * Replacement for the forked loopj android-async-http library the app was built with (no registry
 * serves that fork). The callbacks the app overrides; AsyncHttpClient calls them on the main looper,
 * onFinish after either outcome. Status 0 means the server could not be reached.
 */
package com.loopj.android.http;

import org.apache.http.Header;

public abstract class AsyncHttpResponseHandler {

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    public void onFinish() {
    }
}
