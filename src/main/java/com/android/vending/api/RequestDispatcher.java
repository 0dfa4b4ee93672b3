/*
 * Sends a batch of API requests to the server as one protobuf in an HTTP POST, answering from the
 * cache where it can. A caller builds a RequestContext from the batch, which merges per-batch
 * flags, the single allowed EFE field set and the POST parameters. performRequestsFromCache fills
 * responses from fresh cache entries and adds a request group to the shared wrapper for each
 * request that still needs the server. performRequestsOverNetwork posts the wrapper, checks the
 * status, unzips and parses the reply, and readResponses hands reply groups back in order while
 * writing results and prefetched bundles into the cache.
 */
package com.android.vending.api;

import android.util.Base64;

import com.android.vending.VendingApplication;
import com.android.vending.cache.CacheManager;
import com.android.vending.cache.Cacheable;
import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.BaseRequest;
import com.android.vending.model.BaseResponse;
import com.android.vending.model.PrefetchedBundle;
import com.android.vending.model.RequestProperties;
import com.android.vending.model.ResponseProperties;
import com.android.vending.util.Log;
import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class RequestDispatcher {

    /**
     * Sent as the "version" POST parameter, built into the user agent string and quoted when the
     * server answers 505.
     */
    public static final int PROTOCOL_VERSION = 2;

    public static final String VENDING_MACHINE_SSL_URL = "https://android.clients.google.com/vending/api/ApiRequest";
    public static final String VENDING_MACHINE_URL = "https://android.clients.google.com/vending/api/ApiRequest";
    public static final String VENDING_SUGGESTION_URL = "https://android.clients.google.com/vending/suggest/SuggRequest";
    public static final String VENDING_MACHINE_EFE_URL = "https://android_efe.clients.google.com/vending/api/efeApiRequest";
    public static final String USER_AGENT_APP_VERSION = "Android-Market/" + PROTOCOL_VERSION;

    private static final String PARAM_PROTOCOL_VERSION = "version";
    private static final String PARAM_REQUEST_PROTO = "request";
    private static final String PARAM_S7E = "s7e";

    private CacheManager mCacheManager;

    private final VendingApplication.ApiClientContext mClientContext;
    private HttpClient mHttpClient;

    /**
     * Per-batch state shared by both phases; requestStates is parallel to batchRequests, so index
     * i in one always describes index i in the other.
     */
    public static class RequestContext {
        private List<RequestManager.BatchRequest> batchRequests;
        private ProtoBuf requestWrapper;
        private RequestState[] requestStates;
        /** EFE encrypted fields if any; null if not present. */
        private String efeEncryptedFields;
        private NameValuePair[] postParams;
        private boolean altRequestSuggest;
        private boolean usesSecureToken;
        private boolean requiresSsl;
        private RequestProperties requestProperties;
        private boolean isProcessedFromCache;
        /**
         * Set by performRequestsFromCache: true unless some request has neither a fresh cache
         * entry nor permission to postpone its refresh.
         */
        private boolean allCachedOrPostponed;
        /**
         * Set by performRequestsFromCache when at least one request group was added to
         * requestWrapper and so needs a network call.
         */
        private boolean requireRpc;

        /**
         * Flags are ORed across the batch, so one request needing SSL, secure token or the
         * suggestion endpoint applies to the whole POST.
         */
        private RequestContext(List<RequestManager.BatchRequest> batchRequests) {
            this.batchRequests = batchRequests;
            final int numRequestGroups = batchRequests.size();
            requestStates = new RequestState[numRequestGroups];
            for (int i = 0; i < numRequestGroups; i++) {
                RequestManager.BatchRequest batchRequest = batchRequests.get(i);
                if (batchRequest.usesSecureToken()) {
                    usesSecureToken = true;
                }
                if (batchRequest.requiresSsl()) {
                    requiresSsl = true;
                }
                if (batchRequest.altRequestSuggest()) {
                    altRequestSuggest = true;
                }
                RequestState requestState = new RequestState();
                requestStates[i] = requestState;
                // Pull up the EFE encrypted fields.
                if (batchRequest.requiresEfe()) {
                    // A second EFE request in the same batch fails here, since buildURI can carry
                    // only one s7e value.
                    if (efeEncryptedFields != null) {
                        throw new IllegalStateException(
                            "Only one request with EFE encrypted fields supported per batch.");
                    }
                    efeEncryptedFields = batchRequest.getEfeEncryptedFields();
                }
                // Pull up POST params.
                if (batchRequest.getPostParameters() != null) {
                    // Only one request's parameters can be merged into the single form body; a
                    // second one throws.
                    if (postParams != null) {
                        throw new IllegalStateException(
                            "Only one request with POST parameter supported per batch.");
                    }
                    postParams = batchRequest.getPostParameters();
                }
            }
            // A secure token always forces SSL, even if no request in the batch asked for it.
            if (usesSecureToken) {
                Log.i("Some requests use secure token but dont require SSL. Forcing SSL.");
                requiresSsl = true;
            }
            // Starts empty; request groups are appended in performRequestsFromCache and field 1 is
            // filled with request properties just before posting.
            requestWrapper = new ProtoBuf(ApiDefsMessageTypes.REQUEST_PROTO);
        }

        public boolean isAllCachedOrPostponed() {
            return allCachedOrPostponed;
        }

        /**
         * True when every request either has a usable cached value or may postpone its refresh,
         * yet at least one group still needs an RPC.
         */
        public boolean isAsyncRequestNeeded() {
            return allCachedOrPostponed && requireRpc;
        }
    }

    /**
     * Cache findings for one request, recorded in the cache phase and read back in readResponses
     * to decide which reply groups belong to it.
     */
    private static class RequestState {
        boolean isCached;
        boolean isExpired;
        /**
         * True if the cached entry allows postponing its refresh.
         */
        boolean canPostponeRefresh;
        boolean cacheable;
        /**
         * Cached proto kept when the entry is expired, so a NOT_MODIFIED reply can be answered
         * with it.
         */
        ProtoBuf possiblyExpiredProto;
    }

    public RequestDispatcher(VendingApplication.ApiClientContext clientContext, HttpClient httpClient,
            CacheManager cacheManager) {
        this.mClientContext = clientContext;
        this.mHttpClient = httpClient;
        this.mCacheManager = cacheManager;
    }

    /**
     * The two fixed parameters always come first, then any request-supplied ones; with one extra
     * parameter the result has length 3: version=2, request=<proto>, then that parameter.
     */
    private NameValuePair[] buildPostParameters(NameValuePair[] postParams, String requestProto) {
        final int postParamsLength = postParams != null ? postParams.length : 0;
        NameValuePair[] params = new NameValuePair[2 + postParamsLength];
        params[0] = new BasicNameValuePair(PARAM_PROTOCOL_VERSION,
                Integer.toString(PROTOCOL_VERSION));
        params[1] = new BasicNameValuePair(PARAM_REQUEST_PROTO, requestProto);
        if (postParamsLength > 0) {
            System.arraycopy(postParams, 0, params, 2, postParamsLength);
        }
        return params;
    }

    /**
     * Priority is suggestion endpoint, then EFE, then the SSL flag; for EFE fields "abc" the
     * result is the EFE URL followed by "?s7e=abc".
     */
    private URI buildURI(boolean requiresSsl, String efeEncryptedFields, boolean altRequestSuggest) {
        try {
            if (altRequestSuggest) {
                return new URI(VENDING_SUGGESTION_URL);
            } else if (efeEncryptedFields != null) {
                StringBuilder sb = new StringBuilder(VENDING_MACHINE_EFE_URL);
                sb.append('?').append(PARAM_S7E).append('=').append(efeEncryptedFields);
                return new URI(sb.toString());
            } else if (!requiresSsl) {
                return new URI(VENDING_MACHINE_URL);
            } else {
                return new URI(VENDING_MACHINE_SSL_URL);
            }
        } catch (URISyntaxException e) {
            // URISyntaxException is checked, so it is rethrown unchecked; the EFE branch is the
            // only one whose text varies.
            throw new IllegalArgumentException("Could not build URI.", e);
        }
    }

    /**
     * Prefetched bundles for requests that are not Cacheable are dropped; the rest are stored
     * under their own request with their own response properties.
     */
    private void cachePrefetchedBundle(PrefetchedBundle prefetchedBundle) {
        BaseRequest request = prefetchedBundle.getRequest();
        if (!(request instanceof Cacheable)) {
            return;
        }
        BaseResponse response = prefetchedBundle.getResponse();
        writeCache(request, prefetchedBundle.getResponseGroup(),
                response.getResponseProperties());
    }

    /**
     * Reads from cache and returns whether a fresh value was found for the request.
     */
    private boolean populateFromCache(BaseRequest request, BaseResponse response,
            RequestState requestState, boolean allowStale) {
        // Requires the caller to have set cacheable first; the cast below relies on it.
        if (!requestState.cacheable) {
            return false;
        }
        CacheManager.CacheResult cacheResult = mCacheManager.get((Cacheable) request, allowStale);
        boolean allFresh = false;
        // A null result leaves isCached false, so readResponses will expect a reply group for this
        // request.
        if (cacheResult != null) {
            requestState.isCached = true;
            requestState.isExpired = cacheResult.isExpired;
            requestState.canPostponeRefresh = cacheResult.canPostponeRefresh;
            // Expired but postponable: the stale value is shown now and the etag lets the server
            // answer NOT_MODIFIED, yet false is returned so an RPC is still queued.
            if (cacheResult.isExpired && cacheResult.canPostponeRefresh) {
                request.getRequestSpecificProperties().setIfNoneMatch(cacheResult.etag);
                response.readFromResponseGroup(cacheResult.protoBuf);
                requestState.possiblyExpiredProto = cacheResult.protoBuf;
            } else if (cacheResult.isExpired) {
                requestState.possiblyExpiredProto = cacheResult.protoBuf;
                request.getRequestSpecificProperties().setIfNoneMatch(cacheResult.etag);
            } else {
                response.readFromResponseGroup(cacheResult.protoBuf);
                allFresh = true;
            }
        }
        return allFresh;
    }

    public RequestContext createContext(List<RequestManager.BatchRequest> requests) {
        return new RequestContext(requests);
    }

    /**
     * Checks the cache and performs the requests that are not cached. This should
     * not be performed on the UI thread. When the cache answers every request, nothing is posted.
     */
    public void performRequests(RequestContext context) throws ApiException, IOException {
        // Skipped when the caller already ran the cache phase itself, possibly with allowStale
        // false, so groups are not added to the wrapper twice.
        if (!context.isProcessedFromCache) {
            performRequestsFromCache(context, true);
        }
        if (context.requireRpc) {
            performRequestsOverNetwork(context);
        }
    }

    /**
     * Fills responses from the cache and adds request groups for the requests
     * that still need an RPC.
     */
    public void performRequestsFromCache(RequestContext context, boolean allowStale) {
        int numRequestGroups = context.batchRequests.size();
        boolean allAreCached = true;
        boolean requireRpc = false;
        for (int i = 0; i < numRequestGroups; i++) {
            // Prepare all requests and responses.
            RequestManager.BatchRequest batchRequest = context.batchRequests.get(i);
            BaseRequest request = batchRequest.getBaseRequest();
            BaseResponse response = batchRequest.getBaseResponse();
            RequestState requestState = context.requestStates[i];

            // Recomputed here because populateFromCache and readResponses both rely on it before
            // casting to Cacheable.
            requestState.cacheable = request instanceof Cacheable;
            if (!populateFromCache(request, response, requestState, allowStale)) {
                // request and response will be modified through side-effects during
                // RPC call.
                if (!requestState.canPostponeRefresh && !batchRequest.isCanPostponeRefresh()) {
                    allAreCached = false;
                }
                // Always add the task, even if only to determine etags if not
                // cached.
                request.createAndAddRequestGroup(context.requestWrapper);
                requireRpc = true;
            }
        }
        context.allCachedOrPostponed = allAreCached;
        context.requireRpc = requireRpc;
        context.isProcessedFromCache = true;
    }

    private void performRequestsOverNetwork(RequestContext context) throws ApiException,
            IOException {
        // Request properties are fetched only now, when a network call is certain, and placed in
        // wrapper field 1.
        context.requestProperties = mClientContext.getRequestProperties(context.usesSecureToken);
        context.requestWrapper.setProtoBuf(1, context.requestProperties.getProtoBuf());
        IOException ioException = null;

        HttpPost httpPost = new HttpPost(buildURI(context.requiresSsl, context.efeEncryptedFields,
                context.altRequestSuggest));
        HttpEntity entity = null;
        try {
            byte[] protoBytes = context.requestWrapper.toByteArray();
            // URL-safe alphabet with no line breaks and no trailing '=' keeps the value usable as
            // a form field.
            String protoString = Base64.encodeToString(protoBytes, Base64.DEFAULT | Base64.URL_SAFE
                    | Base64.NO_WRAP | Base64.NO_PADDING);

            httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(buildPostParameters(
                    context.postParams, protoString))));

            HttpContext httpContext = getHttpContext();
            HttpResponse response = mHttpClient.execute(httpPost, httpContext);
            int statusCode = response.getStatusLine().getStatusCode();
            entity = response.getEntity();
            Log.event("PerformRequestsOverNetwork");
            // Runs before parsing, but entity is already set, so the finally block still consumes
            // it when a status exception escapes.
            throwException(statusCode);

            ProtoBuf responseWrapper = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROTO);
            // The body is read as gzip; a body that is not gzip fails with an IOException, handled
            // below.
            responseWrapper.parse(new GZIPInputStream(entity.getContent()));
            // Field 1 holds the repeated response groups; a reply with none is rejected instead of
            // leaving every response empty.
            if (!responseWrapper.has(1)) {
                throw new ApiException("Response wrapper does not contain any responses.");
            }
            Log.event("PerformRequestsOverNetwork parse");

            readResponses(context.batchRequests, responseWrapper, context.requestStates);
            Log.event("PerformRequestsOverNetwork postProcess");
        } catch (IOException e) {
            Log.w("IOException while performing API request: " + e.getMessage());
            ioException = e;
        } finally {
            if (entity != null) {
                entity.consumeContent();
            }
        }

        if (ioException != null) {
            throw ioException;
        }
    }

    /**
     * Reply groups are consumed in order and only for requests that were not fresh in the cache,
     * mirroring the groups added in performRequestsFromCache; with three requests where the second
     * is fresh, groups 0 and 1 go to the first and third.
     */
    private void readResponses(List<RequestManager.BatchRequest> batchRequests, ProtoBuf responseWrapper,
            RequestState[] requestStates) throws ApiException {
        int responseIndex = 0;
        final int numRequestGroups = batchRequests.size();
        for (int i = 0; i < numRequestGroups; i++) {
            RequestState requestState = requestStates[i];
            if (requestState.isCached && !requestState.isExpired) {
                continue;
            }

            BaseRequest request = batchRequests.get(i).getBaseRequest();
            BaseResponse response = batchRequests.get(i).getBaseResponse();
            ProtoBuf responseGroup = responseWrapper.getProtoBuf(1, responseIndex);
            // For a postponed refresh the network result goes into a separate response, so the
            // batch's own response object is not passed to readFromResponseGroup here.
            if (requestState.isExpired && requestState.canPostponeRefresh) {
                // Create a new empty response to be populated.
                response = new BaseResponse(response);
            }
            response.readFromResponseGroup(responseGroup);
            ResponseProperties responseProperties = response.getResponseProperties();
            // NOT_MODIFIED reuses the stored proto as both the response content and what is
            // written back, so the entry is refreshed with the new etag and max age.
            if (responseProperties.getResult() == ResponseProperties.ResultType.NOT_MODIFIED) {
                // Replace with cached response, if any.
                if (requestState.cacheable) {
                    response.readFromResponseGroup(requestState.possiblyExpiredProto);
                    responseProperties = response.getResponseProperties();
                    responseGroup = requestState.possiblyExpiredProto;
                }
            } else if (responseProperties.getResult() != ResponseProperties.ResultType.OK) {
                throw new ApiException("Error from backend. Request=" + request.getClass().getName()
                        + ", Response=" + responseProperties.getResult());
            }
            if (requestState.cacheable) {
                writeCache(request, responseGroup, responseProperties);
            }
            // If the response has prefetched bundles, place them in our cache.
            List<PrefetchedBundle> prefetchedBundles = response.getPrefetchedBundles();
            if (prefetchedBundles != null) {
                for (PrefetchedBundle prefetchedBundle : prefetchedBundles) {
                    cachePrefetchedBundle(prefetchedBundle);
                }
            }
            // Advances only for requests that consumed a reply group, keeping later requests
            // aligned.
            responseIndex++;
        }
    }

    /**
     * A new context per request carries the client context's cookie store for the HTTP client to
     * read and write cookies.
     */
    private HttpContext getHttpContext() {
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, mClientContext.getCookieStore());
        return httpContext;
    }

    /**
     * Maps the HTTP status to exceptions: 200 passes, 403 means auth failure, 400 and 505 are
     * fatal, and every other code is a generic ApiException.
     */
    private void throwException(int statusCode) throws ApiException {
        if (statusCode == 200) {
            return;
        } else if (statusCode == 403) {
            throw new AuthFailureException();
        } else if (statusCode == 400) {
            throw new FatalCommunicationException("Sent a bad request.");
        } else if (statusCode == 505) {
            throw new FatalCommunicationException("Server does not support this protocol version: "
                    + PROTOCOL_VERSION);
        } else {
            throw new ApiException("Got unexpected HTTP status code: " + statusCode);
        }
    }

    /**
     * Stores the raw response group with the etag and age limits from the response properties; no
     * request hash is passed.
     */
    private void writeCache(BaseRequest request, ProtoBuf responseGroup,
            ResponseProperties properties) {
        mCacheManager.put((Cacheable) request, responseGroup, null /* requestHash */,
                properties.getEtag(), properties.getMaxAge(), properties.getMaxAgeConsumable());
    }
}
