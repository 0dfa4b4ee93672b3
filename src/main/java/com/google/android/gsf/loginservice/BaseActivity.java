package com.google.android.gsf.loginservice;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gsf.Gservices;
import com.google.android.gsf.R;

import java.util.Locale;
import java.util.Map;

/**
 * All sign-in-related activities should extend this class.
 *
 * Holds common components: progress dialog, captcha data/token
 */
public class BaseActivity extends FragmentActivity implements TextWatcher {
    public static final String TAG = "GLSActivity";
    /**
     * Evaluated once when the class loads, so a log level changed later takes effect only in a new
     * process.
     */
    protected static final boolean LOCAL_LOGV = Log.isLoggable(TAG, Log.VERBOSE);

    /**
     * Authenticator token type.
     *
     * This is the string received by token authenticator.
     */
    public static final String EXTRAS_AUTH_TOKEN_TYPE =
            GLSUser.RequestKey.SERVICE.getWire();

    /**
     * Set on startActivity of an existing session to track depth.
     */
    static final String EXTRA_TOP = "isTop";

    /**
     * Indicates the confirmation of credentials is requested.
     *
     * Used as the 'state' of a seession, re-sent in response. Also
     * used by the addAccount internal logic.
     */
    static final String EXTRA_CONFIRM_CREDENTIALS = "confirmCredentials";

    /** Indicates if there are multiple users on the device - in setup wizard. */
    static final String EXTRA_HAS_MULTIPLE_USERS = "hasMultipleUsers";

    /**
     * Indicates adding an account. The server may return multiple accounts or other login steps.
     */
    static final String EXTRA_ADD_ACCOUNT = "addAccount";

    /**
     * Static, so it is shared by every activity; the most recent initScreen call decides the
     * value.
     */
    protected static boolean sTabletLayout;

    /**
     * Set when running inside the setup wizard.
     */
    public static final String EXTRA_IS_SETUP_WIZARD = "firstRun";

    public static final String EXTRA_SPECIAL_NOTIFICATION_MSG_HTML = "specialNotificationMsgHtml";

    public static final String EXTRA_NO_BACK = "noBack";
    public static final String EXTRA_CUSTOM_TITLE = "customTitle";
    public static final String EXTRA_TITLE_GOOGLE = "customTitleGoogle";
    public static final String EXTRA_ACCOUNT_INTRO_MESSAGE = "introMessage";
    public static final String EXTRA_NAME_COMPLETED = "nameCompleted";

    public static final String EXTRA_PHOTO_COMPLETED = "photoCompleted";

    public static final String EXTRA_ALLOW_SKIP = "allowSkip";
    public static final String EXTRA_SYNC_AUTHORITIES = "syncAuthorities";

    /** Result key set when the account setup was skipped */
    public static final String KEY_ACCOUNT_SETUP_SKIPPED = "setupSkipped";

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle extras) {
        if (LOCAL_LOGV) {
            Log.v(TAG, "onCreate(" + extras + ")" + getClass().getName() + " " +
                    getIntent());
        }

        super.onCreate(extras);

        // Runs on every creation, so subclasses that call super.onCreate first see the current
        // configuration.
        initScreen(this);

        // A non-null bundle means the activity is being recreated from onSaveInstanceState. The
        // live session is preferred, and the saved copy is used only when the context no longer
        // holds it.
        if (extras != null) {
            String sessionId = extras.getString("session");
            if (sessionId != null) {
                mSession =
                        GLSUser.getGLSContext(this).getSessionOrNull(sessionId);
                if (mSession == null) {
                    mSession = GLSUser.GLSSession.fromBundle(this, sessionId, extras);
                }
            } else {
                mSession = GLSUser.getOrCreateSession(this, extras);
            }
        } else {
            // On a first launch the launching intent supplies the state. Missing extras become an
            // empty bundle, so the lookups below return defaults.
            Intent i = getIntent();
            extras = i.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }

            // The activity is already finished when this is true, so session setup is skipped and
            // mSession may stay null.
            if (checkNotification(i)) {
                return;
            }

            mSession = GLSUser.getOrCreateSession(this, extras);
        }
        // Depth set only based on the extras given to the activity. For
        // managing the stack,
        // we want to track only the top (launcher) - and send events back if
        // its
        // an authenticator request.
        mCallAuthenticatorResponseOnFinish = extras.getBoolean(EXTRA_TOP);

        // This id is what copyParams forwards as "session". accountAuthenticatorResult clears it
        // once the result is reported.
        mSessionId = mSession.mKey;

        // Tracks all activities running on behalf of a session
        mSession.mActivities.add(this);

        // A username already on the session wins over the one in the extras.
        if (mSession.mUsername == null) {
            mSession.mUsername = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
        }
        if (mSession.mUsername != null) {
            mGlsUser = GLSUser.get(this, mSession.mUsername);
        }
        String status = extras.getString(GLSUser.ResponseKey.STATUS.getWire());
        // Only the first status is kept; a later status in the extras does not replace an existing
        // session error.
        if (mSession.mError == null && status != null) {
            mSession.mError = GLSUser.Status.fromWire(status);
        }
        mService = extras.getString(EXTRAS_AUTH_TOKEN_TYPE);
        mConfirmCredentials = extras.getBoolean(EXTRA_CONFIRM_CREDENTIALS, false);
        mAddAccount = extras.getBoolean(EXTRA_ADD_ACCOUNT, false);

        // Signals the waiting AccountManager caller each time an activity of the session is
        // created.
        if (mSession.mAccountAuthenticatorResponse != null) {
            mSession.mAccountAuthenticatorResponse.onRequestContinued();
        }

        mCaptchaData =
                extras.getByteArray(GLSUser.ResponseKey.CAPTCHA_DATA.getWire());
        mCaptchaToken = extras.getString(GLSUser.ResponseKey.CAPTCHA_TOKEN_RES
                .getWire());
        mShowingProgressDialog = extras.getBoolean("showingProgressDialog",
                false);
        mHasMultipleUsers = extras.getBoolean(EXTRA_HAS_MULTIPLE_USERS, false);

        // Options already on the session take precedence; the intent value is copied only when the
        // session lacks the key.
        if (!mSession.mAccountManagerOptions.containsKey(EXTRA_ALLOW_SKIP)
                && extras.containsKey(EXTRA_ALLOW_SKIP)) {
            Log.w(TAG, "Accepting legacy allowSkip from intent");
            mSession.mAccountManagerOptions.putBoolean(EXTRA_ALLOW_SKIP,
                    extras.getBoolean(EXTRA_ALLOW_SKIP));
        }
        // The session flag changes only when the key is present. True forces add-account mode, and
        // false leaves mAddAccount as it was.
        if (extras.containsKey(EXTRA_IS_SETUP_WIZARD)) {
            mSession.mSetupWizard = extras.getBoolean(
                    EXTRA_IS_SETUP_WIZARD, false);
            if (mSession.mSetupWizard) {
                mAddAccount = true;
            }
        }


        // The default result is a cancel that carries the caller's options, so an early finish or
        // back press reports cancellation unless a subclass sets another result.
        Intent result = new Intent();
        result.putExtra("callerExtras", mSession.mAccountManagerOptions);
        setResult(Activity.RESULT_CANCELED, result);
    }

    protected String mService;
    protected boolean mAddAccount;
    protected boolean mConfirmCredentials;
    protected GLSUser mGlsUser = null;
    protected GLSUser.GLSSession mSession;
    protected String mSessionId;

    // Captcha state (may need to be moved to the dialog)
    protected String mCaptchaToken;
    protected boolean mHasMultipleUsers;
    private boolean mShowingProgressDialog;
    protected byte[] mCaptchaData;
    protected boolean mCallAuthenticatorResponseOnFinish = false;

    protected BaseActivity() {
        mCallAuthenticatorResponseOnFinish = false;
        mConfirmCredentials = false;
        mAddAccount = false;
    }

    /**
     * Check and process information from a notification.
     *
     * Returns true if the current activity must be killed (canceled notification)
     */
    private boolean checkNotification(Intent i) {
        // Only intents started from a notification carry this extra; all others take the normal
        // path.
        String n = i.getStringExtra("notificationId");
        if (n == null) {
            return false;
        }
        String sid = i.getStringExtra("session");
        if (sid != null) {
            mSession = GLSUser.getGLSContext(this).getSessionOrNull(sid);
            // A live session keeps the notification relevant, and mSession stays set for onCreate.
            if (mSession != null) {
                return false;
            }
        }
        Log.e(TAG, "Notification without session " + n + " " + sid);
        // A tag with a dash after its first character is cancelled with id 1, any other tag with
        // id 2.
        if (n.indexOf("-") > 0) {
            NotificationManager nm = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(n, 1);
        } else {
            NotificationManager nm = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(n, 2);
        }
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    /**
     * Save the activity state and the session to a bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putByteArray(
                GLSUser.ResponseKey.CAPTCHA_DATA.getWire(), mCaptchaData);
        outState.putString(
                GLSUser.ResponseKey.CAPTCHA_TOKEN_RES.getWire(), mCaptchaToken);
        outState.putBoolean("showingProgressDialog", mShowingProgressDialog);
        // Keeps the reporting role of the top activity across recreation; onCreate reads it back
        // from this bundle.
        outState.putBoolean(EXTRA_TOP, mCallAuthenticatorResponseOnFinish);
        outState.putBoolean(EXTRA_HAS_MULTIPLE_USERS, mHasMultipleUsers);

        // These keys, and the session written by toBundle, are what onCreate reads on recreation.
        copyParams(outState);

        mSession.toBundle(outState);
    }

    /**
     * Lets a child activity join the same session, because onCreate looks up "session". An account
     * name already on the intent is kept, while the Bundle variant always overwrites it.
     */
    private void copyParams(Intent i) {
        if (i == null) {
            return;
        }

        if (!i.hasExtra(AccountManager.KEY_ACCOUNT_NAME)) {
            i.putExtra(AccountManager.KEY_ACCOUNT_NAME, mSession.mUsername);
        }
        if (mSessionId == null) {
            Log.w(TAG, "Start intent without session");
        }

        i.putExtra("session", mSessionId); // needed by receiver of the
                                           // startActivityForResult
        i.putExtra(EXTRAS_AUTH_TOKEN_TYPE, mService);
        i.putExtra(EXTRA_CONFIRM_CREDENTIALS, mConfirmCredentials);
        i.putExtra(EXTRA_ADD_ACCOUNT, mAddAccount);
        i.putExtra(EXTRA_HAS_MULTIPLE_USERS, mHasMultipleUsers);
    }

    private void copyParams(Bundle extras) {
        extras.putString(AccountManager.KEY_ACCOUNT_NAME, mSession.mUsername);

        if (mSessionId == null) {
            Log.w(TAG, "Start intent without session");
        }
        extras.putString("session", mSessionId);
        extras.putString(EXTRAS_AUTH_TOKEN_TYPE, mService);
        extras.putBoolean(EXTRA_CONFIRM_CREDENTIALS, mConfirmCredentials);
        extras.putBoolean(EXTRA_ADD_ACCOUNT, mAddAccount);
        extras.putBoolean(EXTRA_HAS_MULTIPLE_USERS, mHasMultipleUsers);
    }

    protected void hideProgress() {
        if (mShowingProgressDialog) {
            try {
                // Id 0 is the dialog opened by showProgress. The flag is cleared even when
                // dismissal fails, so the next showProgress shows the dialog again.
                dismissDialog(0);
            } catch (IllegalArgumentException ex) {
                // Ignore - maybe not needed or controlled.
                Log.w(TAG, "hiding nonexistent dialog");
            }
            mShowingProgressDialog = false;
        }
    }

    protected void showProgress() {
        if (!mShowingProgressDialog) {
            // The flag guard stops a second progress dialog from stacking.
            showDialog(0);
            mShowingProgressDialog = true;
        }
    }

    public GLSUser.GLSSession getSession() {
        return mSession;
    }

    /**
     * Start activity, preserving the session ID.
     */
    @Override
    public void startActivity(Intent i) {
        copyParams(i);

        super.startActivity(i);
    }

    @Override
    public void startActivityForResult(Intent i, int id) {
        // A null intent is dropped without starting anything.
        if (i == null) {
            return;
        }

        copyParams(i);
        super.startActivityForResult(i, id);
    }

    /**
     * Some activities launch non-GLS, such as settings or market.
     *
     * Those are outside of this login application (even if signing in the user
     * happen to be part of a user-facing android application). Calling the
     * regular startActivityForResult would lead to mistaking this activity for
     * GLS.
     */
    public void startExternalActivity(Intent i) {
        // Bypasses copyParams, so the external activity receives none of the session extras.
        super.startActivity(i);
    }

    /**
     * Remove the activity from its session and, for the top activity, report
     * the result to the authenticator.
     */
    @Override
    public void finish() {
        super.finish();

        // mSession can be null when checkNotification finished the activity before any session was
        // assigned.
        if (mSession != null) {
            mSession.mActivities.remove(this);
        }

        // Send back the 'final' result to authenticator.
        if (mCallAuthenticatorResponseOnFinish) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "AccountAuthenticatorResult: finish on " + getClass());
            }
            // Any earlier result call clears the flag, so this cancel is sent only when nothing
            // has been reported yet.
            accountAuthenticatorResult(null);

            // Other activities still registered for the session are only logged, not finished.
            if (mSession != null && mSession.mActivities.size() > 0) {
                Log.d(TAG,  "Remaining GLS activities after end: " +
                        mSession.mActivities);
            }
        }

    }

    /**
     * Mutable static state that tests set to override network state, the gplus flag and other
     * checks.
     */
    public static class TestHooks {
        public Intent mMarketIntent;
        public boolean mForceNoNetwork = false;
        public boolean mSkipExistingAccountCheck = false;
        public boolean mSkipCreditCard = false;

        public String mBackupUserSet;

        public int mSyncEnabledCount = 0;

        public String mGPlus = null;
    }

    public static TestHooks sTestHooks = new TestHooks();

    public String getCountry() {
        return Gservices.getString(getContentResolver(), "device_country", null);
    }

    public boolean isXLargeScreen() {
        return sTabletLayout;
    }

    public static void initScreen(Activity a) {
        Configuration config = a.getResources().getConfiguration();
        // Both LARGE and XLARGE screens count as tablet layout.
        sTabletLayout = (config.screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTabletLayout() {
        return sTabletLayout;
    }

    public boolean hasNetworkConnection() {
        if (sTestHooks.mForceNoNetwork) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm
                .getActiveNetworkInfo();

        // No active network counts as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Return true if the gplus login flag is set.
     */
    public boolean isESEnabled() {
        // A non-null test value overrides Gservices entirely. Only "1" enables the flag; any other
        // value, including the "" default, disables it.
        if (sTestHooks.mGPlus != null) {
            return "1".equals(sTestHooks.mGPlus);
        }
        return "1".equals(Gservices.getString(getContentResolver(),
                "google_login_gplus", ""));
    }

    public static Object testCheckAuthenticatorResult;


    private static final String GOOGLE_SETUP_PREFIX = "google_setup:";

    /**
     * Return true if the current locale requires the last name first when
     * displaying a person's name.
     */
    private static final String LASTNAMEFIRST_COUNTRIES_GSERVICES_KEY =
            "google_setup:lastnamefirst_countries";
    /**
     * Asterisks delimit each entry so contains matches whole codes. For example, "ja" matches
     * "*ja*", but "j" would not match, because "*j*" is not in the list.
     */
    private static final String LASTNAMEFIRST_COUNTRIES_DEFAULT = "*ja*ko*hu*zh*";

    public boolean shouldDisplayLastNameFirst() {
        String countries = Gservices.getString(getContentResolver(),
                LASTNAMEFIRST_COUNTRIES_GSERVICES_KEY);
        // An empty or missing Gservices value falls back to the default; a set value replaces the
        // whole list.
        if (TextUtils.isEmpty(countries)) {
            countries = LASTNAMEFIRST_COUNTRIES_DEFAULT;
        }
        // Matches the default locale's language code, not its country.
        return countries.contains("*" + Locale.getDefault().getLanguage().toLowerCase() + "*");
    }

    /**
     * Notify the caller that setup is done.
     *
     * mAuthenticatorResponse will be cleared, a result
     * may be passed back to setAccountAuthenticatorResult.
     *
     * If null gives the default code. Should be called 'on finish' or when the
     * final state of login is reached.
     *
     * @param result
     *            - the result bundle, or null if canceled
     */
    protected void accountAuthenticatorResult(Bundle result) {
        // The session is detached before reporting. Nulling the id makes a second call skip
        // removal, and with no mGlsUser only the id is cleared.
        if (mSessionId != null) {
            if (mGlsUser != null) {
                mGlsUser.removeSession(mSessionId);
            }
            mSessionId = null;
        }

        // canceled or error
        if (result == null) {
            // authenticator not set - cancel the request
            // Can happen if mCallAuthenticatorResponseOnFinish is not set for
            // an activity
            accountAuthenticatorResult(null,
                    AccountManager.ERROR_CODE_CANCELED, "canceled");
        } else {
            // With a non-null bundle, the error code is not used, since the bundle goes to
            // onResult.
            accountAuthenticatorResult(result, 0, null);
        }
    }

    /**
     * Callback with an error code and message.
     *
     * Called directly if a requestAccount fails - or indirectly. Will also be
     * called on finish~ if no result or explicit error code was set.
     */
    protected void accountAuthenticatorResult(Bundle result, int errorCode,
            String errorMessage) {
        // Clearing this first stops finish() from sending a second, cancel response.
        mCallAuthenticatorResponseOnFinish = false;
        // The response and the PendingIntent are nulled after use, so only the first result or
        // error reaches the caller.
        if (mSession.mAccountAuthenticatorResponse != null) {
            if (result != null) {
                mSession.mAccountAuthenticatorResponse.onResult(result);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "AccountAuthenticatorResult: " + result);
                }
                testCheckAuthenticatorResult = result;
            } else {
                mSession.mAccountAuthenticatorResponse.onError(errorCode, errorMessage);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "AccountAuthenticatorResult: " + errorCode + " " + errorMessage);
                }
                testCheckAuthenticatorResult = errorMessage;
            }
            mSession.mAccountAuthenticatorResponse = null;
        }

        if (mSession.mPendingIntent != null) {
            Intent i = new Intent();
            if (result != null) {
                i.putExtras(result);
            }
            try {
                mSession.mPendingIntent.send(this, result != null ? RESULT_OK : RESULT_CANCELED, i);
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Result receiver is gone", e);
            }
            mSession.mPendingIntent = null;
        }

    }

    protected void accountAuthenticatorResultForSkip() {
        Bundle result = new Bundle();
        result.putBoolean(KEY_ACCOUNT_SETUP_SKIPPED, true);
        accountAuthenticatorResult(result);
    }

    protected void accountAuthenticatorResultForAdd(String account) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account);
        // This account type is what the AccountManager caller receives with the new account name.
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        accountAuthenticatorResult(result);
    }

    /** Callback to handle retries */
    protected void accountAuthenticatorRetryResult() {
        Intent intent = new Intent();
        // The same "retry" extra goes both to the activity result and to the authenticator result
        // bundle.
        intent.putExtra("retry", true);
        setResult(RESULT_OK, intent);
        accountAuthenticatorResult(intent.getExtras());
    }


    /** The scroll view of a screen that has one; reset when the configuration changes. */
    protected ResettableScrollView mScrollView;

    /** The button that start() is bound to; a text field's Done action presses it. */
    private View mDefaultButton;

    /**
     * Binds start() to a click on the button, or, for a text field, to its editor action while
     * the default button is enabled.
     */
    protected void setDefaultButton(View view, boolean isButton) {
        if (isButton) {
            mDefaultButton = view;
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    start();
                }
            });
        } else {
            ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (mDefaultButton != null && mDefaultButton.isEnabled()) {
                        start();
                    }
                    return true;
                }
            });
        }
    }

    protected void setBackButton(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Moves on from this screen; called by the default button.
     */
    public void start() {
    }

    /**
     * Enables the screen's widgets from its input; called after each text change.
     */
    public void updateWidgetState() {
    }

    public void afterTextChanged(Editable s) {
        updateWidgetState();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /** The session's user data, which the screens fill in for the account. */
    public Map<String, String> getUserData() {
        return mSession.mUserData;
    }

    /** Whether the screen shows its options menu. */
    protected boolean hasMenu() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return hasMenu();
    }

    protected void returnResult(int resultCode) {
        returnResult(resultCode, null);
    }

    protected void returnResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    /**
     * Appends the mail host to a username without one; null for a blank username.
     */
    protected static String appendGmailHost(Resources res, String username) {
        username = username.trim();
        if (username.length() == 0) {
            return null;
        }
        if (username.indexOf('@') < 0) {
            username = username + "@" + res.getString(R.string.gmail_host_name);
        }
        return username;
    }

    /**
     * The domain after the email's '@' if it is a valid domain name, else "".
     */
    protected static String validateDomainNameOnly(String email) {
        String domain = email.substring(email.indexOf('@') + 1).trim();
        return Patterns.DOMAIN_NAME.matcher(domain).matches() ? domain : "";
    }

    public boolean isChromeInstalled() {
        try {
            getPackageManager().getPackageInfo("com.android.chrome", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the email opt-in starts checked: Gservices says "1", off by default.
     */
    public boolean getGooglePlayOptInDefault() {
        return "1".equals(Gservices.getString(getContentResolver(),
                GOOGLE_SETUP_PREFIX + "play_email_opt_in", "0"));
    }
}
