/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves for this
 * build. Written from the app's callers; only the members they use. HTTP goes through
 * HttpURLConnection.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET. It runs on its own background thread; the listener is called on the main looper.
 */
public class ANRequest {

    private static final int TIMEOUT_MS = 10000;

    private final String url;
    private final Priority priority;

    private ANRequest(GetRequestBuilder builder) {
        this.url = builder.url;
        this.priority = builder.priority;
    }

    /** Builds a GET request for a URL. */
    public static class GetRequestBuilder {
        private final String url;
        private Priority priority = Priority.MEDIUM;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    /** Fetches the URL and hands the body, parsed as a JSON object, to the listener. */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call here starts its own thread, and the priority only sets that thread's Java
        // priority; the library instead runs requests on a shared executor, where priority orders
        // the queue.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = new JSONObject(fetch());
                } catch (ANError e) {
                    result = e;
                } catch (JSONException e) {
                    result = new ANError("response is not a JSON object", e);
                }
                final Object delivered = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (delivered instanceof JSONObject) {
                            listener.onResponse((JSONObject) delivered);
                        } else {
                            listener.onError((ANError) delivered);
                        }
                    }
                });
            }
        }, "ANRequest");
        worker.setPriority(priority.threadPriority);
        worker.start();
    }

    private String fetch() throws ANError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // A status outside 200..299 gives an ANError that carries only a message here; the
            // library's ANError also carries the status code and the error body.
            if (code < 200 || code >= 300) {
                throw new ANError("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ANError("connection failed: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
