/*
 * Replacement for the forked loopj android-async-http library the app was built with (no registry
 * serves that fork). Real HTTP with HttpURLConnection on a background executor: form bodies, a
 * multipart body when a file part is present, the session cookie kept (and saved in the given
 * SharedPreferences), callbacks on the main looper.
 */
package com.loopj.android.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncHttpClient {
    private static final String COOKIE = "cookie";
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private SharedPreferences cookieStore;
    private volatile String cookie;

    /** Keeps the session cookie in prefs, and takes the one saved there. */
    public void setCookieStore(SharedPreferences prefs) {
        cookieStore = prefs;
        cookie = prefs.getString(COOKIE, null);
    }

    public void clearCookies() {
        setCookie(null);
    }

    /**
     * The context is ignored here, so requests can't later be cancelled by it, unlike the library,
     * which keeps requests under their context for cancelRequests.
     */
    public void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        post(url, params, handler);
    }

    public void post(final String url, final RequestParams params, final AsyncHttpResponseHandler handler) {
        if (params.needLogin && cookie == null) {
            deliver(handler, 401, new Header[0], null, new IOException("not logged in"));
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    send(url, params, handler);
                } catch (IOException e) {
                    deliver(handler, 0, null, null, e);
                }
            }
        });
    }

    private void send(String url, RequestParams params, AsyncHttpResponseHandler handler) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        byte[] body;
        if (params.file != null) {
            String boundary = "----" + System.nanoTime();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            body = multipart(params, boundary);
        } else {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            StringBuilder sb = new StringBuilder();
            for (String[] f : params.fields) {
                sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(f[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(f[1], "UTF-8"));
            }
            body = sb.toString().getBytes("UTF-8");
        }
        OutputStream out = conn.getOutputStream();
        out.write(body);
        out.close();
        int status = conn.getResponseCode();
        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            if (e.getKey() == null) {
                continue; // the status line
            }
            for (String v : e.getValue()) {
                headers.add(new BasicHeader(e.getKey(), v));
                if (e.getKey().equalsIgnoreCase("Set-Cookie")) {
                    setCookie(v.split(";")[0]);
                }
            }
        }
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        byte[] response = in == null ? null : read(in);
        Throwable error = status / 100 == 2 ? null : new IOException("HTTP " + status + " " + conn.getResponseMessage());
        conn.disconnect();
        deliver(handler, status, headers.toArray(new Header[0]), response, error);
    }

    private static byte[] multipart(RequestParams params, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] f : params.fields) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1]
                    + "\r\n").getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params.partName
                + "\"; filename=\"" + params.fileName + "\"\r\nContent-Type: " + params.fileType + "\r\n\r\n")
                .getBytes("UTF-8"));
        out.write(read(params.file));
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private void setCookie(String value) {
        cookie = value;
        if (cookieStore != null) {
            cookieStore.edit().putString(COOKIE, value).commit();
        }
    }

    private void deliver(final AsyncHttpResponseHandler handler, final int status, final Header[] headers,
            final byte[] body, final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    handler.onSuccess(status, headers, body);
                } else {
                    handler.onFailure(status, headers, body, error);
                }
                handler.onFinish();
            }
        });
    }
}
