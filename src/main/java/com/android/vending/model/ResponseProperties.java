/*
 * Wraps a response-properties ProtoBuf received from elsewhere and reads it through the field
 * numbers in ResponsePropertiesProto. Most getters check has() first and return a default when a
 * field is absent: "" for the etag, 0 for both ages, 1 for the server version. ResultType turns
 * the integer in the result field into an enum and back, and setResult writes into the same
 * wrapped message that getProtoBuf returns.
 */
package com.android.vending.model;

import com.android.vending.util.Log;
import com.google.common.io.protocol.ProtoBuf;

/**
 * This class is a wrapper around the protobuffer {@link ResponsePropertiesProto}.
 *
 */
public class ResponseProperties {
    private ProtoBuf mProtoBuf;

    public ResponseProperties(ProtoBuf protoBuf) {
        // Checked only when assertions are enabled; otherwise a message of any type is accepted.
        assert protoBuf.getType().equals(ApiDefsMessageTypes.RESPONSE_PROPERTIES_PROTO);
        mProtoBuf = protoBuf;
    }

    public String getEtag() {
        if (mProtoBuf.has(ResponsePropertiesProto.ETAG)) {
            return mProtoBuf.getString(ResponsePropertiesProto.ETAG);
        } else {
            return "";
        }
    }

    public int getMaxAge() {
        if (mProtoBuf.has(ResponsePropertiesProto.MAX_AGE)) {
            return mProtoBuf.getInt(ResponsePropertiesProto.MAX_AGE);
        } else {
            return 0;
        }
    }

    public int getMaxAgeConsumable() {
        if (mProtoBuf.has(ResponsePropertiesProto.MAX_AGE_CONSUMABLE)) {
            return mProtoBuf.getInt(ResponsePropertiesProto.MAX_AGE_CONSUMABLE);
        } else {
            return 0;
        }
    }

    public ProtoBuf getProtoBuf() {
        return mProtoBuf;
    }

    /**
     * Unlike the other getters there is no has() check here; hasResult tells whether the field is
     * present.
     */
    public ResultType getResult() {
        return ResultType.valueOf(mProtoBuf.getInt(ResponsePropertiesProto.RESULT));
    }

    public int getServerVersion() {
        if (mProtoBuf.has(ResponsePropertiesProto.SERVER_VERSION)) {
            return mProtoBuf.getInt(ResponsePropertiesProto.SERVER_VERSION);
        } else {
            // An absent server version is read as version 1, not 0.
            return 1;
        }
    }

    public boolean hasResult() {
        return mProtoBuf.has(ResponsePropertiesProto.RESULT);
    }

    public void setResult(ResultType result) {
        mProtoBuf.setInt(ResponsePropertiesProto.RESULT, result.getValue());
    }

    /**
     * Return types for the response.
     */
    public enum ResultType {
        /**
         * Each constant carries its wire code, which setResult writes and valueOf maps back.
         */
        OK(ResponsePropertiesProto.RESULT_OK),
        BAD_REQUEST(ResponsePropertiesProto.RESULT_BAD_REQUEST),
        INTERNAL_SERVICE_ERROR(ResponsePropertiesProto.RESULT_INTERNAL_SERVICE_ERROR),
        NOT_MODIFIED(ResponsePropertiesProto.RESULT_NOT_MODIFIED);

        private final int value;

        private ResultType(int value) {
            this.value = value;
        }

        /**
         * Overloads the enum's built-in valueOf(String) with a lookup by wire code, so 3 gives
         * NOT_MODIFIED.
         */
        public static ResultType valueOf(int value) {
            switch (value) {
                case ResponsePropertiesProto.RESULT_OK:
                    return OK;
                case ResponsePropertiesProto.RESULT_BAD_REQUEST:
                    return BAD_REQUEST;
                case ResponsePropertiesProto.RESULT_INTERNAL_SERVICE_ERROR:
                    return INTERNAL_SERVICE_ERROR;
                case ResponsePropertiesProto.RESULT_NOT_MODIFIED:
                    return NOT_MODIFIED;
                default:
                    // An unknown code, such as 7, is logged and then read as OK rather than
                    // failing.
                    Log.e("Unknown response properties result: " + value);
                    return OK;
            }
        }

        public int getValue() {
            return value;
        }
    }
}
