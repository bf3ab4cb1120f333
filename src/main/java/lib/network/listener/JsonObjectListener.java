package lib.network.listener;

import com.androidnetworking.interfaces.JSONObjectRequestListener;

/**
 * The app's listener for a JSON object response: onResponse(JSONObject) on success,
 * onError(ANError) otherwise, both on the main thread.
 */
public interface JsonObjectListener extends JSONObjectRequestListener {
}
