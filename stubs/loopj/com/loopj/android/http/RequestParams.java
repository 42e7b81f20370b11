/*
 * Replacement for the forked loopj android-async-http library the app was built with (no registry
 * serves that fork). Only the members the app calls: form fields, one multipart file part, and the
 * fork's needLogin flag.
 */
package com.loopj.android.http;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    final List<String[]> fields = new ArrayList<String[]>();
    String fileName, fileType, partName;
    InputStream file;
    boolean needLogin;

    public void put(String key, Object value) {
        if (value != null) {
            add(key, value.toString());
        }
    }

    public void add(String key, String value) {
        fields.add(new String[] { key, value });
    }

    /** A file sent as a multipart part named partName. */
    public void put(String key, InputStream stream, String name, String contentType, String partName) {
        // key is ignored and only one file is kept, with a later call replacing it; the library
        // stores streams under their key, so several can be sent.
        file = stream;
        fileName = name;
        fileType = contentType;
        this.partName = partName;
    }

    /** A request that needs the session: without one it fails with 401 and is not sent. */
    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }
}
