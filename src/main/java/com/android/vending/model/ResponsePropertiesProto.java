package com.android.vending.model;

/**
 * Contains all the definitions for the ResponseProperties fields.
 */
public interface ResponsePropertiesProto {
    int RESULT = 1;

    // ResultType values
    int RESULT_OK = 0;
    /**
     * These codes are values of RESULT, not field tags, so they may repeat tag numbers.
     */
    int RESULT_BAD_REQUEST = 1;
    int RESULT_INTERNAL_SERVICE_ERROR = 2;
    int RESULT_NOT_MODIFIED = 3;

    int MAX_AGE = 2;

    int ETAG = 3;

    // the version of the protocol used by the server
    int SERVER_VERSION = 4;

    int MAX_AGE_CONSUMABLE = 6;
}
