/*
 * Wraps license-check requests for the shared request manager, queueing each with an empty
 * CheckLicenseResponse and exposing the last response received as that type.
 */
package com.android.vending.api;

import com.android.vending.model.CheckLicenseRequest;
import com.android.vending.model.CheckLicenseResponse;

public class CheckLicenseService extends BaseService {
    public CheckLicenseService(RequestManager requestManager) {
        super(requestManager);
    }

    public CheckLicenseResponse getCheckLicenseResponse() {
        return (CheckLicenseResponse) super.mLastResponse;
    }

    public void queueCheckLicense(CheckLicenseRequest request) {
        addRequest(request, new CheckLicenseResponse());
    }
}
