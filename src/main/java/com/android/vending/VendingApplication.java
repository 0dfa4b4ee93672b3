package com.android.vending;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.api.RequestDispatcher;
import com.android.vending.model.RequestProperties;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * The application. It initialises the ServiceLocator and gets auth tokens for the device's
 * account from the AccountManager.
 */
public class VendingApplication extends Application implements Authenticator {

    private static final String ACCOUNT_TYPE = "com.google";

    private static VendingApplication sApplication;

    private ApiClientContext mApiClientContext;

    /**
     * The login services that issue the store's auth tokens.
     */
    public enum AuthService {
        ANDROID(Consts.GLS_ANDROID_SERVICE),
        ANDROID_SECURE(Consts.GLS_ANDROID_SECURE_SERVICE);

        private final String mService;

        private AuthService(String service) {
            mService = service;
        }

        public String getService() {
            return mService;
        }
    }

    public static VendingApplication getVendingApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        mApiClientContext = new ApiClientContext(this, this);
        ServiceLocator.init(this);
    }

    public ApiClientContext getApiClientContext() {
        return mApiClientContext;
    }

    /**
     * The first account of type com.google, or null when the device has none.
     */
    private Account getAccount() {
        Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Returns null when there is no account or no token could be had.
     */
    public String getAuthTokenBlocking(AuthService authService) {
        Account account = getAccount();
        if (account == null) {
            return null;
        }
        try {
            return AccountManager.get(this).blockingGetAuthToken(account, authService.getService(),
                    true /* notifyAuthFailure */);
        } catch (OperationCanceledException e) {
            Log.w("Auth token request canceled", e);
        } catch (AuthenticatorException e) {
            Log.w("Auth token request failed", e);
        } catch (IOException e) {
            Log.w("Auth token request failed", e);
        }
        return null;
    }

    /**
     * Drops the cached token of the service, so the next request asks for a new one.
     */
    public void invalidateAuthTokenBlocking(AuthService authService) {
        Account account = getAccount();
        if (account == null) {
            return;
        }
        AccountManager accountManager = AccountManager.get(this);
        String authToken = accountManager.peekAuthToken(account, authService.getService());
        if (authToken != null) {
            accountManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
        }
    }

    /**
     * What every API request carries: the request properties and the auth cookies.
     */
    public static class ApiClientContext {
        private final Context mContext;
        private final Authenticator mAuthenticator;
        private final CookieStore mCookieStore = new BasicCookieStore();

        ApiClientContext(Context context, Authenticator authenticator) {
            mContext = context;
            mAuthenticator = authenticator;
        }

        public CookieStore getCookieStore() {
            return mCookieStore;
        }

        public Locale getUserLocale() {
            return Locale.getDefault();
        }

        /**
         * Gets the token of the android (or, for secure requests, androidsecure) service, puts it
         * in the ANDROID (or ANDROIDSECURE) cookie and in the request properties, with the
         * locale and the device and carrier ids.
         */
        public RequestProperties getRequestProperties(boolean usesSecureToken) {
            String authToken = mAuthenticator.getAuthTokenBlocking(usesSecureToken
                    ? AuthService.ANDROID_SECURE : AuthService.ANDROID);
            BasicClientCookie cookie = new BasicClientCookie(usesSecureToken
                    ? Consts.ANDROID_SECURE_AUTH_COOKIE_NAME : Consts.ANDROID_AUTH_COOKIE_NAME,
                    authToken);
            cookie.setDomain(Uri.parse(RequestDispatcher.VENDING_MACHINE_URL).getHost());
            cookie.setPath("/");
            mCookieStore.addCookie(cookie);

            TelephonyManager telephonyManager =
                    (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The network operator is the MCC (3 digits) followed by the MNC.
            String networkOperator = telephonyManager.getNetworkOperator();
            String mobileCountryCode = null;
            String mobileNetworkCode = null;
            if (networkOperator != null && networkOperator.length() > 3) {
                mobileCountryCode = networkOperator.substring(0, 3);
                mobileNetworkCode = networkOperator.substring(3);
            }
            // The IMEI is not readable by apps; the device is known by its android id.
            String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String clientVersion;
            try {
                clientVersion = Integer.toString(mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                clientVersion = null;
            }
            return new RequestProperties(authToken, false /* consentToPersonalization */,
                    getUserLocale(), androidId, RequestDispatcher.PROTOCOL_VERSION,
                    null /* imei */, androidId, telephonyManager.getSimCountryIso(),
                    telephonyManager.getSimOperator(), mobileCountryCode, mobileNetworkCode,
                    Util.getGServiceString(mContext, "vending_client_id", "am-android"),
                    clientVersion);
        }
    }
}
