/*
 * Drives the store API client against a local StoreApiServer. setUp points both store hosts at
 * that server through url_rewrite settings and adds an account, and tearDown stops the server.
 * Most tests queue license checks through run, which hands a batch to the app's
 * AsynchRequestRunner and waits for it to finish or fail. They then inspect what the server
 * recorded (path, form fields, decoded proto) and the parsed responses. Other tests build a
 * RequestManager or RequestDispatcher themselves and call performRequests on the test thread to
 * catch what it throws. The server's max-age, status, result and prefetch settings set up the
 * cache and error cases.
 */
package com.android.vending.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.AsynchRequestRunner;
import com.android.vending.ServiceLocator;
import com.android.vending.VendingApplication;
import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.CheckLicenseRequest;
import com.android.vending.model.CheckLicenseResponse;
import com.android.vending.model.ResponseProperties;
import com.android.vending.model.ResponsePropertiesProto;
import com.google.android.gsf.AppTestRunner;
import com.google.android.gsf.TestUtil;
import com.google.common.io.protocol.ProtoBuf;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.StoreApiServer;

@RunWith(AppTestRunner.class)
public class StoreClientTest {
    private static final String PACKAGE = "com.example.app";

    private StoreApiServer mServer;
    private VendingApplication mApplication;

    /**
     * Lets a test lambda queue any requests on the manager that run supplies; run then calls
     * performRequests.
     */
    private interface Batch {
        void queue(RequestManager requestManager);
    }

    @Before
    public void setUp() throws Exception {
        mApplication = (VendingApplication) RuntimeEnvironment.getApplication();
        mServer = new StoreApiServer();
        // Both the plain host and the efe host are rewritten, so every URL the client builds
        // reaches the same local origin.
        TestUtil.putSetting("url_rewrite:https://android.clients.google.com", mServer.getOrigin());
        TestUtil.putSetting("url_rewrite:https://android_efe.clients.google.com",
                mServer.getOrigin());
        // Later tests expect android-token and androidsecure-token for these two token types.
        TestUtil.addAccount("android", "androidsecure");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Runs the batch on the app's request runner and returns the exception it ended with. */
    private Throwable run(final Batch batch) throws Exception {
        // outcome holds "done" on success or the Throwable passed to onException. It stays null
        // until the runner finishes, and waitFor polls for that.
        final AtomicReference<Object> outcome = new AtomicReference<Object>();
        ServiceLocator.getAsynchRequestRunner().runRequest(
                new AsynchRequestRunner.ManagedAsynchRequest() {
                    public void doRequest(RequestManager requestManager)
                            throws ApiException, java.io.IOException {
                        batch.queue(requestManager);
                        requestManager.performRequests();
                        outcome.set("done");
                    }

                    public void onException(Throwable t) {
                        outcome.set(t);
                    }
                });
        TestUtil.waitFor(() -> outcome.get() != null);
        return outcome.get() instanceof Throwable ? (Throwable) outcome.get() : null;
    }

    private CheckLicenseService checkLicense(final String packageName) throws Exception {
        // A one-element array is used because a lambda cannot assign a captured local. run must
        // return null, so a check that throws fails the test here.
        final CheckLicenseService[] service = new CheckLicenseService[1];
        assertNull(run(requestManager -> {
            service[0] = new CheckLicenseService(requestManager);
            service[0].queueCheckLicense(new CheckLicenseRequest(packageName, 1, 7L));
        }));
        return service[0];
    }

    private static String form(StoreApiServer.Request request, int index) {
        // Renders the form field at index as name=value, for example version=2.
        return request.form.get(index).getName() + "=" + request.form.get(index).getValue();
    }

    @Test
    public void licenceCheckComesBackNotLicensed() throws Exception {
        CheckLicenseService service = checkLicense(PACKAGE);

        assertEquals(CheckLicenseResponse.NOT_LICENSED,
                service.getCheckLicenseResponse().getResponseCode());
        // The first recorded POST has form field 0 set to version=2. Its proto carries the package
        // name under tag 2 entry 0, sub-message 2, field 1.
        StoreApiServer.Request request = mServer.requests.get(0);
        assertEquals("/vending/api/ApiRequest", request.path);
        assertEquals("version=2", form(request, 0));
        assertEquals(PACKAGE, request.proto.getProtoBuf(2, 0).getProtoBuf(2).getString(1));
    }

    @Test
    public void okReplyWithoutLicenceCodeIsNotLicensed() {
        // Builds a response group by hand, with RESULT_OK properties under tag 1 and an empty
        // check-license message under tag 2. No response code field is set, so the parsed code
        // must default to NOT_LICENSED.
        ProtoBuf properties = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROPERTIES_PROTO);
        properties.setInt(ResponsePropertiesProto.RESULT, ResponsePropertiesProto.RESULT_OK);
        ProtoBuf group = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_GROUP_PROTO);
        group.setProtoBuf(1, properties);
        group.setProtoBuf(2, new ProtoBuf(ApiDefsMessageTypes.CHECK_LICENSE_RESPONSE_PROTO));
        CheckLicenseResponse response = new CheckLicenseResponse();
        response.readFromResponseGroup(group);

        assertEquals(CheckLicenseResponse.NOT_LICENSED, response.getResponseCode());
    }

    @Test
    public void severalRequestsGoInOnePost() throws Exception {
        final CheckLicenseService[] services = new CheckLicenseService[2];
        run(requestManager -> {
            services[0] = new CheckLicenseService(requestManager);
            services[0].queueCheckLicense(new CheckLicenseRequest("com.example.a", 1, 1L));
            services[1] = new CheckLicenseService(requestManager);
            services[1].queueCheckLicense(new CheckLicenseRequest("com.example.b", 1, 2L));
        });

        // Two services on one RequestManager share a single POST whose proto repeats tag 2 once
        // per request, and each service still gets its own response.
        assertEquals(1, mServer.getRequestCount());
        assertEquals(2, mServer.requests.get(0).proto.getCount(2));
        assertTrue(services[0].hasResponse() && services[1].hasResponse());
    }

    @Test
    public void freshCacheAnswersWithoutPost() throws Exception {
        // With both ages at 3600 the first answer is cached as fresh. The second check is answered
        // from the cache and the server sees only one request.
        mServer.setMaxAge(3600, 3600);
        checkLicense(PACKAGE);
        CheckLicenseService second = checkLicense(PACKAGE);

        assertEquals(1, mServer.getRequestCount());
        assertEquals(CheckLicenseResponse.NOT_LICENSED,
                second.getCheckLicenseResponse().getResponseCode());

        // The dispatcher on its own posts nothing either.
        RequestDispatcher dispatcher = new RequestDispatcher(mApplication.getApiClientContext(),
                ServiceLocator.getGoogleHttpClient(), ServiceLocator.getCacheManager());
        // A RequestDispatcher built on the same context, HTTP client and cache finds the same
        // entry fresh and sends nothing, so the count stays at 1.
        dispatcher.performRequests(dispatcher.createContext(Collections.singletonList(
                new RequestManager.BatchRequest(second, new CheckLicenseRequest(PACKAGE, 1, 7L),
                        new CheckLicenseResponse(), false, false, false))));
        assertEquals(1, mServer.getRequestCount());
    }

    @Test
    public void expiredPostponableIsServedStaleAndRevalidatedWithEtag() throws Exception {
        // With the first age 0 and the second 3600, the second check still gets a response. A
        // second POST goes out carrying the cached etag, the quoted string com.example.app:1.
        mServer.setMaxAge(0, 3600);
        checkLicense(PACKAGE);
        CheckLicenseService second = checkLicense(PACKAGE);

        assertTrue(second.hasResponse());
        assertEquals(2, mServer.getRequestCount());
        assertEquals("\"" + PACKAGE + ":1\"",
                mServer.requests.get(1).proto.getProtoBuf(2, 0).getProtoBuf(1).getString(1));
    }

    @Test
    public void expiredIsRevalidatedAndNotModifiedKeepsCachedData() throws Exception {
        // With both ages 0, the second check also sends the etag. The assertions below show that
        // it ends up with the cached OK result and etag.
        mServer.setMaxAge(0, 0);
        checkLicense(PACKAGE);
        CheckLicenseService second = checkLicense(PACKAGE);

        assertEquals("\"" + PACKAGE + ":1\"",
                mServer.requests.get(1).proto.getProtoBuf(2, 0).getProtoBuf(1).getString(1));
        ResponseProperties properties =
                second.getCheckLicenseResponse().getResponseProperties();
        // The server said NOT_MODIFIED; the response holds the cached group instead.
        assertEquals(ResponseProperties.ResultType.OK, properties.getResult());
        assertEquals("\"" + PACKAGE + ":1\"", properties.getEtag());
    }

    @Test
    public void prefetchedBundleIsCached() throws Exception {
        mServer.setMaxAge(3600, 3600);
        // The server adds an entry for com.example.other to its reply to the first check. With a
        // one-hour age that entry is cached, so checking the other package needs no second POST.
        mServer.setPrefetchPackage("com.example.other");
        checkLicense(PACKAGE);
        CheckLicenseService prefetched = checkLicense("com.example.other");

        assertEquals(1, mServer.getRequestCount());
        assertTrue(prefetched.hasResponse());
    }

    @Test
    public void authFailureInvalidatesBothTokensAndGivesUpAfterSixRuns() throws Exception {
        // Every reply is a 403. The run must end in AuthFailureException after six requests, and
        // neither token may be left for peekAuthToken to find.
        mServer.setStatusCode(403);
        Throwable error = run(requestManager -> new CheckLicenseService(requestManager)
                .queueCheckLicense(new CheckLicenseRequest(PACKAGE, 1, 7L)));

        assertTrue(error instanceof AuthFailureException);
        assertEquals(6, mServer.getRequestCount());
        AccountManager accountManager = AccountManager.get(mApplication);
        assertNull(accountManager.peekAuthToken(TestUtil.ACCOUNT, "android"));
        assertNull(accountManager.peekAuthToken(TestUtil.ACCOUNT, "androidsecure"));
    }

    /**
     * Calls performRequests directly on the test thread, without the async runner, and returns
     * whatever it throws, or null if it succeeds.
     */
    private Exception performOnce() {
        RequestManager requestManager = new RequestManager(mApplication.getApiClientContext(),
                ServiceLocator.getGoogleHttpClient(), ServiceLocator.getCacheManager());
        new CheckLicenseService(requestManager).queueCheckLicense(
                new CheckLicenseRequest(PACKAGE, 1, 7L));
        try {
            requestManager.performRequests();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Test
    public void statusCodesAndBackendResultsBecomeExceptions() {
        // Statuses 400 and 505 give FatalCommunicationException. Status 500 gives a plain
        // ApiException, exactly that class, whose message contains 500. A 200 reply whose
        // properties carry RESULT_INTERNAL_SERVICE_ERROR also gives a plain ApiException starting
        // "Error from backend".
        mServer.setStatusCode(400);
        assertTrue(performOnce() instanceof FatalCommunicationException);
        mServer.setStatusCode(505);
        assertTrue(performOnce() instanceof FatalCommunicationException);
        mServer.setStatusCode(500);
        Exception error = performOnce();
        assertSame(ApiException.class, error.getClass());
        assertTrue(error.getMessage().contains("500"));
        mServer.setStatusCode(200);
        mServer.setResult(ResponsePropertiesProto.RESULT_INTERNAL_SERVICE_ERROR);
        error = performOnce();
        assertSame(ApiException.class, error.getClass());
        assertTrue(error.getMessage().startsWith("Error from backend"));
    }

    @Test
    public void requestPropertiesCarryTokenLocaleDeviceAndCarrier() throws Exception {
        // Fixes the device id, network operator, SIM operator and SIM country, so that each one
        // lands in a known field of the request properties under tag 1.
        Settings.Secure.putString(mApplication.getContentResolver(), Settings.Secure.ANDROID_ID,
                "1234abcd");
        TelephonyManager telephony =
                (TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("310260");
        shadowOf(telephony).setSimOperator("310410");
        shadowOf(telephony).setSimCountryIso("us");
        checkLicense(PACKAGE);

        ProtoBuf properties = mServer.requests.get(0).proto.getProtoBuf(1);
        assertEquals("android-token", properties.getString(1));
        assertEquals(Locale.getDefault().getLanguage(), properties.getString(6));
        assertEquals("1234abcd", properties.getString(9));
        // The network operator 310260 is sent split as 310:260 in field 5, while the SIM operator
        // 310410 goes into field 11 unsplit. The android token is also stored as an ANDROID
        // cookie.
        assertEquals("310:260", properties.getString(5));
        assertEquals("us", properties.getString(10));
        assertEquals("310410", properties.getString(11));
        Cookie cookie = mApplication.getApiClientContext().getCookieStore().getCookies().get(0);
        assertEquals("ANDROID=android-token", cookie.getName() + "=" + cookie.getValue());
    }

    @Test
    public void secureTokenRequestUsesAndroidSecureTokenAndCookie() throws Exception {
        // With addRequestWithSecureToken the request carries the androidsecure token, and the
        // stored cookie is named ANDROIDSECURE rather than ANDROID.
        run(requestManager -> new CheckLicenseService(requestManager).addRequestWithSecureToken(
                new CheckLicenseRequest(PACKAGE, 1, 7L), new CheckLicenseResponse()));

        assertEquals("androidsecure-token",
                mServer.requests.get(0).proto.getProtoBuf(1).getString(1));
        Cookie cookie = mApplication.getApiClientContext().getCookieStore().getCookies().get(0);
        assertEquals("ANDROIDSECURE", cookie.getName());
    }

    @Test
    public void urlIsChosenBySuggestThenEfe() throws Exception {
        // Because getEfeEncryptedFields returns a non-null value, the first run posts to
        // efeApiRequest with that value in the s7e query parameter.
        final CheckLicenseRequest efeRequest = new CheckLicenseRequest(PACKAGE, 1, 7L) {
            @Override
            public String getEfeEncryptedFields() {
                return "sealed";
            }
        };
        run(requestManager -> new CheckLicenseService(requestManager).addRequest(efeRequest,
                new CheckLicenseResponse()));
        // This run wraps the same request in a BatchRequest whose last flag is true, and it goes
        // to the suggest path instead of the efe path.
        run(requestManager -> {
            CheckLicenseService service = new CheckLicenseService(requestManager);
            service.addRequest(new RequestManager.BatchRequest(service, efeRequest,
                    new CheckLicenseResponse(), false, false, true));
        });

        assertEquals("/vending/api/efeApiRequest?s7e=sealed", mServer.requests.get(0).path);
        assertEquals("/vending/suggest/SuggRequest", mServer.requests.get(1).path);
    }

    @Test
    public void postParametersFollowVersionAndRequestAndOnlyOneRequestMayHaveThem()
            throws Exception {
        // The override adds one extra form pair, so the form must read version, then request, then
        // email=yes.
        final CheckLicenseRequest withParameters = new CheckLicenseRequest(PACKAGE, 1, 7L) {
            @Override
            public NameValuePair[] getPostParameters() {
                return new NameValuePair[] { new BasicNameValuePair("email", "yes") };
            }
        };
        run(requestManager -> new CheckLicenseService(requestManager).addRequest(withParameters,
                new CheckLicenseResponse()));

        StoreApiServer.Request request = mServer.requests.get(0);
        assertEquals(3, request.form.size());
        assertEquals("request", request.form.get(1).getName());
        assertEquals("email=yes", form(request, 2));

        // Two queued requests that both have post parameters make performRequests throw
        // IllegalStateException; reaching fail() means the check did not happen.
        RequestManager requestManager = new RequestManager(mApplication.getApiClientContext(),
                ServiceLocator.getGoogleHttpClient(), ServiceLocator.getCacheManager());
        CheckLicenseService service = new CheckLicenseService(requestManager);
        service.addRequest(withParameters, new CheckLicenseResponse());
        service.addRequest(withParameters, new CheckLicenseResponse());
        try {
            requestManager.performRequests();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
