package lib.network;

import com.androidnetworking.common.ANRequest;

/**
 * The app's entry to HTTP: requests are built here and run by the networking library.
 */
public class NetworkClient {

    private NetworkClient() {
    }

    /** A GET request for url; set its priority, build() it and ask for the result. */
    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }
}
