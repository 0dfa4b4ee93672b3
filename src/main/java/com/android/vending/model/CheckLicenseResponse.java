package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * The server's answer to a CheckLicenseRequest.
 */
public class CheckLicenseResponse extends BaseResponse {
    public static final int LICENSED = 0;
    public static final int NOT_LICENSED = 1;

    private int mResponseCode = NOT_LICENSED;

    @Override
    public void readFromResponseGroup(ProtoBuf responseGroup) {
        super.readFromResponseGroup(responseGroup);
        // A group without a licence answer, such as a NOT_MODIFIED one, or a licence message without
        // its code keeps the code read before.
        ProtoBuf license = responseGroup.getProtoBuf(2);
        if (license != null && license.has(1)) {
            mResponseCode = license.getInt(1);
        }
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
