package com.android.vending.api;

/**
 * A store API request failed: an unexpected HTTP status or a backend result that is not OK.
 */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
