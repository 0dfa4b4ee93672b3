/*
 * Collects BatchRequests in a shared queue and runs a snapshot of it through a new
 * RequestDispatcher, reading the cache first. If the cache can serve or postpone every request,
 * listeners are told at once with fromCache true, and stale entries are then refreshed over the
 * network with no second notice. Otherwise the whole batch goes to the network and listeners hear
 * afterwards. The queue is guarded by this object's lock, and performRequests leaves it filled
 * until reset is called.
 */
package com.android.vending.api;

import com.android.vending.VendingApplication;
import com.android.vending.cache.CacheManager;
import com.android.vending.model.BaseRequest;
import com.android.vending.model.BaseResponse;
import com.google.android.common.http.GoogleHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Queues requests from the services and runs them as one batch.
 */
public class RequestManager {

    private final VendingApplication.ApiClientContext mClientContext;
    private final GoogleHttpClient mHttpClient;
    private final CacheManager mCacheManager;
    /**
     * Guarded by this object's monitor; it is read only through the copy taken in performRequests.
     */
    private final List<BatchRequest> mRequests = new ArrayList<BatchRequest>();

    public RequestManager(VendingApplication.ApiClientContext clientContext,
            GoogleHttpClient httpClient, CacheManager cacheManager) {
        mClientContext = clientContext;
        mHttpClient = httpClient;
        mCacheManager = cacheManager;
    }

    /**
     * Queuing a request clears its listener's earlier response.
     */
    public synchronized void addRequest(BatchRequest batchRequest) {
        // Clearing first means a listener never shows a response left over from an earlier run
        // while this one is pending.
        batchRequest.mListener.clearResponse();
        mRequests.add(batchRequest);
    }

    public BatchRequest addRequest(ResponseListener listener, BaseRequest baseRequest,
            BaseResponse baseResponse, boolean sendEmail) {
        // The three flags are all false: the plain ANDROID token, no SSL requirement and no
        // alternative suggest.
        BatchRequest batchRequest = new BatchRequest(listener, baseRequest, baseResponse, false,
                false, false);
        addRequest(batchRequest);
        return batchRequest;
    }

    public synchronized void reset() {
        mRequests.clear();
    }

    /**
     * Runs the queued batch and tells each listener. When every request is answered from the cache
     * (fresh, or stale with a postponable refresh) the listeners hear of it at once, and the stale
     * ones are then revalidated over the network. Must not run on the UI thread.
     */
    public void performRequests() throws ApiException, IOException {
        List<BatchRequest> requests;
        // The copy is taken under the lock, and the lock is released before the blocking network
        // work. Requests added meanwhile wait for the next run.
        synchronized (this) {
            requests = new ArrayList<BatchRequest>(mRequests);
        }
        RequestDispatcher dispatcher = new RequestDispatcher(mClientContext, mHttpClient,
                mCacheManager);
        RequestDispatcher.RequestContext context = dispatcher.createContext(requests);
        // The cache is read into the context before any network call, so the context can tell
        // which requests still need the server.
        dispatcher.performRequestsFromCache(context, true);
        if (context.isAllCachedOrPostponed()) {
            notifyListeners(requests, true);
            // Only stale entries with a postponable refresh make this true. Their listeners have
            // already been told, and they are not told again after the refresh.
            if (context.isAsyncRequestNeeded()) {
                dispatcher.performRequests(context);
            }
        } else {
            // If this throws, no listener is notified and the exception reaches the caller.
            dispatcher.performRequests(context);
            notifyListeners(requests, false);
        }
    }

    private void notifyListeners(List<BatchRequest> requests, boolean fromCache) {
        // Listeners run in queue order on the caller's thread.
        for (BatchRequest batchRequest : requests) {
            batchRequest.mListener.onResponse(batchRequest, fromCache);
        }
    }

    /**
     * A request with its response and the listener told when the response is read.
     */
    public static class BatchRequest {
        private final ResponseListener mListener;
        private final BaseRequest mBaseRequest;
        private final BaseResponse mBaseResponse;
        /**
         * Picks the ANDROID_SECURE token and cookie instead of ANDROID when the request properties
         * are built.
         */
        private final boolean mUsesSecureToken;
        private final boolean mRequiresSsl;
        private final boolean mAltRequestSuggest;

        public BatchRequest(ResponseListener listener, BaseRequest baseRequest,
                BaseResponse baseResponse, boolean usesSecureToken, boolean requiresSsl,
                boolean altRequestSuggest) {
            mListener = listener;
            mBaseRequest = baseRequest;
            mBaseResponse = baseResponse;
            mUsesSecureToken = usesSecureToken;
            mRequiresSsl = requiresSsl;
            mAltRequestSuggest = altRequestSuggest;
        }

        public BaseRequest getBaseRequest() {
            return mBaseRequest;
        }

        public BaseResponse getBaseResponse() {
            return mBaseResponse;
        }

        public boolean usesSecureToken() {
            return mUsesSecureToken;
        }

        public boolean requiresSsl() {
            return mRequiresSsl;
        }

        public boolean altRequestSuggest() {
            return mAltRequestSuggest;
        }

        /**
         * BaseRequest returns null by default, so only a request that overrides
         * getEfeEncryptedFields needs EFE.
         */
        public boolean requiresEfe() {
            return getEfeEncryptedFields() != null;
        }

        public String getEfeEncryptedFields() {
            return mBaseRequest.getEfeEncryptedFields();
        }

        public NameValuePair[] getPostParameters() {
            return mBaseRequest.getPostParameters();
        }

        public boolean isCanPostponeRefresh() {
            return mBaseRequest.isCanPostponeRefresh();
        }
    }

    public interface ResponseListener {
        /**
         * Called on the runner's thread once the batch's responses are read.
         */
        void onResponse(BatchRequest batchRequest, boolean fromCache);

        void clearResponse();
    }
}
