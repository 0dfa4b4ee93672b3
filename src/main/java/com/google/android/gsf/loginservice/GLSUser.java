package com.google.android.gsf.loginservice;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gsf.Gservices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * A user of the login service, and the sign-in sessions that its screens share.
 */
public class GLSUser {
    private static final String ACCOUNT_TYPE = "com.google";
    private static final GLSContext sGLSContext = new GLSContext();

    private final Context mContext;
    private final String mUsername;

    /** Keys of a sign-in request, by their names on the wire. */
    public enum RequestKey {
        SERVICE("service"),
        PASSWORD("Passwd");

        private final String mWire;

        private RequestKey(String wire) {
            mWire = wire;
        }

        public String getWire() {
            return mWire;
        }
    }

    /** Keys of a sign-in response, by their names on the wire. */
    public enum ResponseKey {
        STATUS("Error"),
        CAPTCHA_DATA("CaptchaData"),
        CAPTCHA_TOKEN_RES("CaptchaToken");

        private final String mWire;

        private ResponseKey(String wire) {
            mWire = wire;
        }

        public String getWire() {
            return mWire;
        }
    }

    /** The status of a sign-in response. */
    public enum Status {
        SUCCESS("Ok"),
        BAD_AUTHENTICATION("BadAuthentication"),
        NETWORK_ERROR("NetworkError"),
        UNKNOWN("Unknown");

        private final String mWire;

        private Status(String wire) {
            mWire = wire;
        }

        public String getWire() {
            return mWire;
        }

        /** A status not known here is UNKNOWN. */
        public static Status fromWire(String wire) {
            for (Status status : values()) {
                if (status.mWire.equals(wire)) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /** The live sessions, by id. */
    public static class GLSContext {
        private final HashMap<String, GLSSession> mSessions = new HashMap<String, GLSSession>();

        public synchronized GLSSession getSessionOrNull(String key) {
            return mSessions.get(key);
        }

        synchronized void putSession(GLSSession session) {
            mSessions.put(session.mKey, session);
        }

        synchronized void removeSession(String key) {
            mSessions.remove(key);
        }
    }

    /**
     * The state of one sign-in, shared by the screens that run on its behalf.
     */
    public static class GLSSession {
        public String mKey;
        public final ArrayList<Activity> mActivities = new ArrayList<Activity>();
        public String mUsername;
        public Status mError;
        public AccountAuthenticatorResponse mAccountAuthenticatorResponse;
        public PendingIntent mPendingIntent;
        public Bundle mAccountManagerOptions;
        public int mCallingUID;
        public boolean mSetupWizard;
        /** The scopes that the token asks for; null when the token type is all there is. */
        public ArrayList<String> mPermission;
        public String mProvisionedEmail;
        public String mProvisionedName;
        public boolean mTermsOfServiceShown;
        public boolean mAgreedToPlayTos;
        public boolean mAgreedToPlayEmail;
        public boolean mAgreedToChromeTosAndPrivacy;
        public HashMap<String, String> mUserData;

        /**
         * Makes the session with this id from the keys that toBundle writes, or that the
         * AccountManager request carries, and makes it live.
         */
        @SuppressWarnings("unchecked")
        public static GLSSession fromBundle(Context context, String key, Bundle bundle) {
            GLSSession session = new GLSSession();
            session.mKey = key;
            session.mAccountAuthenticatorResponse =
                    bundle.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            session.mPendingIntent = bundle.getParcelable("pendingIntent");
            Bundle options = bundle.getBundle("options");
            session.mAccountManagerOptions = options != null ? options : new Bundle();
            session.mCallingUID = bundle.getInt(AccountManager.KEY_CALLER_UID);
            session.mPermission = bundle.getStringArrayList("permission");
            session.mProvisionedEmail = bundle.getString("provisionedEmail");
            session.mProvisionedName = bundle.getString("provisionedName");
            session.mTermsOfServiceShown = bundle.getBoolean("termsOfServiceShown");
            session.mAgreedToPlayTos = bundle.getBoolean("agreedToPlayTos");
            session.mAgreedToPlayEmail = bundle.getBoolean("agreedToPlayEmail");
            session.mAgreedToChromeTosAndPrivacy = bundle.getBoolean("agreedToChromeTos");
            HashMap<String, String> userData =
                    (HashMap<String, String>) bundle.getSerializable("userData");
            session.mUserData = userData != null ? userData : new HashMap<String, String>();
            getGLSContext(context).putSession(session);
            return session;
        }

        /**
         * Writes the session; the username, id and setup wizard flag go with the activity's own
         * keys.
         */
        public void toBundle(Bundle bundle) {
            bundle.putParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                    mAccountAuthenticatorResponse);
            bundle.putParcelable("pendingIntent", mPendingIntent);
            bundle.putBundle("options", mAccountManagerOptions);
            bundle.putInt(AccountManager.KEY_CALLER_UID, mCallingUID);
            bundle.putStringArrayList("permission", mPermission);
            bundle.putString("provisionedEmail", mProvisionedEmail);
            bundle.putString("provisionedName", mProvisionedName);
            bundle.putBoolean("termsOfServiceShown", mTermsOfServiceShown);
            bundle.putBoolean("agreedToPlayTos", mAgreedToPlayTos);
            bundle.putBoolean("agreedToPlayEmail", mAgreedToPlayEmail);
            bundle.putBoolean("agreedToChromeTos", mAgreedToChromeTosAndPrivacy);
            bundle.putSerializable("userData", mUserData);
            bundle.putBoolean(BaseActivity.EXTRA_IS_SETUP_WIZARD, mSetupWizard);
            if (mError != null) {
                bundle.putString(ResponseKey.STATUS.getWire(), mError.getWire());
            }
        }
    }

    private GLSUser(Context context, String username) {
        mContext = context.getApplicationContext();
        mUsername = username;
    }

    public static GLSContext getGLSContext(Context context) {
        return sGLSContext;
    }

    /**
     * Joins the live session named by the "session" extra, or makes a new one from the extras.
     */
    public static GLSSession getOrCreateSession(Context context, Bundle extras) {
        String key = extras.getString("session");
        GLSSession session = key != null ? sGLSContext.getSessionOrNull(key) : null;
        if (session == null) {
            session = GLSSession.fromBundle(context,
                    key != null ? key : UUID.randomUUID().toString(), extras);
        }
        return session;
    }

    public static GLSUser get(Context context, String username) {
        return new GLSUser(context, username);
    }

    public void removeSession(String sessionId) {
        sGLSContext.removeSession(sessionId);
    }

    /**
     * Keeps the user's answer ("1" granted, "0" denied) for the token type and calling uid in the
     * account's user data, where the grant check reads it.
     */
    public void setStoredPermission(String service, int uid, String value, Bundle options) {
        AccountManager.get(mContext).setUserData(new Account(mUsername, ACCOUNT_TYPE),
                "perm." + service + "." + uid, value);
    }

    /**
     * The display label of a token type, from Gservices; null when it has none.
     */
    public static String getAuthTokenLabel(Context context, String service) {
        return Gservices.getString(context.getContentResolver(), "auth_token_label:" + service);
    }
}
