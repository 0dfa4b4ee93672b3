/*
 * Exception type for communication failures the dispatcher treats as fatal, like bad requests.
 */
package com.android.vending.api;

public class FatalCommunicationException extends ApiException {
    public FatalCommunicationException(String message) {
        super(message);
    }

    public FatalCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
