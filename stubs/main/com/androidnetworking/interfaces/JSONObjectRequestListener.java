/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves for this
 * build. Written from the app's callers; only the members they use.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

/**
 * Result of ANRequest.getAsJSONObject, delivered on the main thread.
 */
public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
