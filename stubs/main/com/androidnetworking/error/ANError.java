/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves for this
 * build. Written from the app's callers; only the members they use.
 */
package com.androidnetworking.error;

/**
 * Why a request failed: no connection, an HTTP error status, or a body that is not the JSON asked
 * for. The message says which.
 */
public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }

    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
