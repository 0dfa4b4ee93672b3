package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a response group: its response properties and any prefetched bundles.
 */
public class BaseResponse {
    private ResponseProperties mResponseProperties;
    private List<PrefetchedBundle> mPrefetchedBundles;

    public BaseResponse() {
    }

    /**
     * A new empty response of the same request, to be populated without touching the given one.
     */
    public BaseResponse(BaseResponse response) {
        this();
    }

    public void readFromResponseGroup(ProtoBuf responseGroup) {
        mResponseProperties = new ResponseProperties(responseGroup.getProtoBuf(1));
        int count = responseGroup.getCount(3);
        mPrefetchedBundles = count > 0 ? new ArrayList<PrefetchedBundle>(count) : null;
        for (int i = 0; i < count; i++) {
            mPrefetchedBundles.add(new PrefetchedBundle(responseGroup.getProtoBuf(3, i)));
        }
    }

    public ResponseProperties getResponseProperties() {
        return mResponseProperties;
    }

    /**
     * Null when the group held none.
     */
    public List<PrefetchedBundle> getPrefetchedBundles() {
        return mPrefetchedBundles;
    }
}
