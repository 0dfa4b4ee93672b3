package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

import org.apache.http.NameValuePair;

/**
 * A request that adds one request group to the request wrapper.
 */
public abstract class BaseRequest {
    private final RequestSpecificProperties mRequestSpecificProperties =
            new RequestSpecificProperties();

    /**
     * Adds this request's group, with its request specific properties in field 1, to field 2 of
     * the wrapper.
     */
    public void createAndAddRequestGroup(ProtoBuf wrapper) {
        ProtoBuf requestGroup = new ProtoBuf(ApiDefsMessageTypes.REQUEST_GROUP_PROTO);
        requestGroup.setProtoBuf(1, mRequestSpecificProperties.getProtoBuf());
        addToRequestGroup(requestGroup);
        wrapper.addProtoBuf(2, requestGroup);
    }

    /**
     * Sets this request's own field in the group.
     */
    protected abstract void addToRequestGroup(ProtoBuf requestGroup);

    public RequestSpecificProperties getRequestSpecificProperties() {
        return mRequestSpecificProperties;
    }

    /**
     * EFE encrypted fields sent on the EFE URL; null when the request has none.
     */
    public String getEfeEncryptedFields() {
        return null;
    }

    /**
     * Extra POST parameters; null when the request has none.
     */
    public NameValuePair[] getPostParameters() {
        return null;
    }

    /**
     * True when a cache miss may be answered later, so the batch still counts as served.
     */
    public boolean isCanPostponeRefresh() {
        return false;
    }
}
