/*
 * Holds a request-specific ProtoBuf in which only field 1, the etag from setIfNoneMatch, is set
 * here.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

public class RequestSpecificProperties {
    private ProtoBuf mRequestSpecificPropertiesProto = new ProtoBuf(
            ApiDefsMessageTypes.REQUEST_SPECIFIC_PROPERTIES_PROTO);

    public ProtoBuf getProtoBuf() {
        return mRequestSpecificPropertiesProto;
    }

    /**
     * Calling again overwrites field 1.
     */
    public void setIfNoneMatch(String etag) {
        mRequestSpecificPropertiesProto.setString(
                1, etag);
    }
}
