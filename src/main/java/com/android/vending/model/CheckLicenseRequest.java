package com.android.vending.model;

import com.android.vending.cache.Cacheable;
import com.google.common.io.protocol.ProtoBuf;

/**
 * Asks the server whether the user holds a licence for a package version. The nonce is not part of
 * the cache key, so a cached answer serves the same package version.
 */
public class CheckLicenseRequest extends BaseRequest implements Cacheable {
    private final ProtoBuf mProto;

    public CheckLicenseRequest(String packageName, int versionCode, long nonce) {
        mProto = new ProtoBuf(ApiDefsMessageTypes.CHECK_LICENSE_REQUEST_PROTO);
        mProto.setString(1, packageName);
        mProto.setInt(2, versionCode);
        mProto.setLong(3, nonce);
    }

    CheckLicenseRequest(ProtoBuf proto) {
        mProto = proto;
    }

    @Override
    protected void addToRequestGroup(ProtoBuf requestGroup) {
        requestGroup.setProtoBuf(2, mProto);
    }

    public String getCacheKey() {
        return "CheckLicense:" + mProto.getString(1) + ":" + mProto.getInt(2);
    }
}
