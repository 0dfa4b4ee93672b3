package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * A request group with its response group, sent unasked by the server so that the cache holds the
 * response before the request is made.
 */
public class PrefetchedBundle {
    private final BaseRequest mRequest;
    private final BaseResponse mResponse;
    private final ProtoBuf mResponseGroup;

    public PrefetchedBundle(ProtoBuf bundle) {
        ProtoBuf requestGroup = bundle.getProtoBuf(1);
        mResponseGroup = bundle.getProtoBuf(2);
        // The field set in the request group tells the request's kind.
        if (requestGroup.has(2)) {
            mRequest = new CheckLicenseRequest(requestGroup.getProtoBuf(2));
            mResponse = new CheckLicenseResponse();
        } else {
            mRequest = null;
            mResponse = new BaseResponse();
        }
        mResponse.readFromResponseGroup(mResponseGroup);
    }

    /**
     * Null for a kind of request that this client does not know.
     */
    public BaseRequest getRequest() {
        return mRequest;
    }

    public BaseResponse getResponse() {
        return mResponse;
    }

    public ProtoBuf getResponseGroup() {
        return mResponseGroup;
    }
}
