package com.android.vending.api;

import com.android.vending.model.BaseRequest;
import com.android.vending.model.BaseResponse;

/**
 * Base class for API services.
 */
public abstract class BaseService implements RequestManager.ResponseListener {
    /**
     * Set once; every request this service queues goes through this manager.
     */
    protected final RequestManager mRequestManager;
    /**
     * Holds the response of the latest completed request; null means none is pending.
     */
    protected BaseResponse mLastResponse;

    /**
     * Constructor for the API service.
     * 
     * @param requestManager The request manager on which {@link #addRequest} will
     *            add to.
     */
    public BaseService(RequestManager requestManager) {
        this.mRequestManager = requestManager;
    }

    /**
     * Returns the same object so the caller can keep a handle on the queued request.
     */
    protected RequestManager.BatchRequest addRequest(RequestManager.BatchRequest batchRequest) {
        mRequestManager.addRequest(batchRequest);
        return batchRequest;
    }

    /**
     * Constructs a Request with the provided {@link BaseRequest} and
     * {@link BaseResponse}.
     */
    protected RequestManager.BatchRequest addRequest(BaseRequest baseRequest, BaseResponse baseResponse) {
        return addRequest(baseRequest, baseResponse, false);
    }

    /**
     * Passes this service as listener, so onResponse stores the response in mLastResponse.
     */
    protected RequestManager.BatchRequest addRequest(BaseRequest baseRequest, BaseResponse baseResponse,
            boolean sendEmail) {
        return mRequestManager.addRequest(this, baseRequest, baseResponse, sendEmail);
    }

    /**
     * Same as {@link #addRequest(BaseRequest, BaseResponse)} but with secure
     * auth token set.
     */
    protected RequestManager.BatchRequest addRequestWithSecureToken(BaseRequest baseRequest,
            BaseResponse baseResponse) {
        RequestManager.BatchRequest batchRequest = new RequestManager.BatchRequest(this, baseRequest,
                baseResponse, true, true, false);
        mRequestManager.addRequest(batchRequest);
        return batchRequest;
    }

    /**
     * Clear any already queued responses.
     */
    @Override
    public void clearResponse() {
        mLastResponse = null;
    }

    /**
     * Determines if we have a response pending.
     * 
     * @return True if there is a response pending, else false.
     */
    public boolean hasResponse() {
        return mLastResponse != null;
    }

    @Override
    public void onResponse(RequestManager.BatchRequest batchRequest, boolean fromCache) {
        // Only the newest response is kept, so an unread earlier one is overwritten; fromCache is
        // ignored.
        mLastResponse = batchRequest.getBaseResponse();
    }
}
