/*
 * Robolectric tests for the login service's screens. The permission-grant screen saves allow or
 * deny as account user data under "perm.<service>.<uid>". The password screen exercises
 * BaseActivity: sharing sessions through the "session" extra, canceling notifications, reporting
 * results to the account authenticator, and checks backed by Gservices settings. Every
 * authenticator answer lands in mAnswers in call order, so assertions read it by index. JUnit
 * builds a fresh test instance for each method, so each test starts with mAnswers empty.
 */
package com.google.android.gsf.loginservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.EventLog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gsf.AppTestRunner;
import com.google.android.gsf.R;
import com.google.android.gsf.TestUtil;
import com.google.android.gsf.login.ChoosePasswordActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class SessionsAndGrantsTest {
    /**
     * Used both as the uid mapped to the caller package and in the stored grant key: 10042 gives
     * "perm.android.10042".
     */
    private static final int CALLER_UID = 10042;

    /** What the authenticator's caller was told: a result bundle or an error code. */
    private final ArrayList<Object> mAnswers = new ArrayList<Object>();

    /**
     * onResult and onError both append to mAnswers, but onRequestContinued records nothing. Only
     * final answers are counted, which the size check in the authenticator test depends on.
     */
    private final AccountAuthenticatorResponse mResponse = new AccountAuthenticatorResponse(
            new IAccountAuthenticatorResponse.Stub() {
                public void onResult(Bundle value) {
                    mAnswers.add(value);
                }

                public void onRequestContinued() {
                }

                public void onError(int errorCode, String errorMessage) {
                    mAnswers.add(errorCode);
                }
            });

    /**
     * Mapping the uid to a package lets the screen list "com.example.caller" as the requester. The
     * "service" value "android" is what forms the setting key "auth_token_label:android" and the
     * grant key "perm.android.<uid>".
     */
    private Intent grantRequest(ArrayList<String> scopes) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setPackagesForUid(CALLER_UID, "com.example.caller");
        return new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, TestUtil.ACCOUNT.name)
                .putExtra("service", "android")
                .putExtra(AccountManager.KEY_CALLER_UID, CALLER_UID)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, mResponse)
                .putStringArrayListExtra("permission", scopes);
    }

    /**
     * Assumes every row of the list is a TextView; any other view makes the cast throw.
     */
    private static String label(LinearLayout list, int index) {
        return ((TextView) list.getChildAt(index)).getText().toString();
    }

    @Test
    public void allowStoresTheGrantAndAnswersWithRetry() {
        TestUtil.addAccount();
        // No scopes are passed here, so the first scope row is expected to be this label for the
        // "android" service.
        TestUtil.putSetting("auth_token_label:android", "Android services");
        GrantCredentialsPermissionActivity activity = Robolectric.buildActivity(
                GrantCredentialsPermissionActivity.class, grantRequest(null)).setup().get();
        assertEquals("Android services",
                label((LinearLayout) activity.findViewById(R.id.scopes_list), 0));
        assertEquals("com.example.caller",
                label((LinearLayout) activity.findViewById(R.id.packages_list), 0));
        assertEquals(TestUtil.ACCOUNT.name,
                ((TextView) activity.findViewById(R.id.account_name)).getText().toString());

        // The click is handled at once, so the grant, the answer and the result code can be
        // checked on the next lines.
        activity.findViewById(R.id.allow_button).performClick();

        assertEquals("1", AccountManager.get(activity).getUserData(TestUtil.ACCOUNT,
                "perm.android." + CALLER_UID));
        // The only answer so far; a "retry" flag asks the caller to try the token request again
        // now that it is granted.
        assertTrue(((Bundle) mAnswers.get(0)).getBoolean("retry"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denyStoresTheRefusalAndCancels() {
        TestUtil.addAccount();
        ArrayList<String> scopes = new ArrayList<String>();
        scopes.add("Read your mail");
        GrantCredentialsPermissionActivity activity = Robolectric.buildActivity(
                GrantCredentialsPermissionActivity.class, grantRequest(scopes)).setup().get();
        assertEquals("Read your mail",
                label((LinearLayout) activity.findViewById(R.id.scopes_list), 0));

        activity.findViewById(R.id.deny_button).performClick();

        // A refusal is saved as "0" rather than by leaving the key unset.
        assertEquals("0", AccountManager.get(activity).getUserData(TestUtil.ACCOUNT,
                "perm.android." + CALLER_UID));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * setup() drives the activity through create, start, post-create, resume and visible, so it is
     * fully shown when returned.
     */
    private ActivityController<ChoosePasswordActivity> screen(Intent intent) {
        return Robolectric.buildActivity(ChoosePasswordActivity.class, intent).setup();
    }

    @Test
    public void sessionIsCreatedJoinedByIdAndKeptAcrossRecreation() {
        // Without a "session" extra the screen starts a new session; its key is what later screens
        // pass to join it.
        BaseActivity first = screen(new Intent()).get();
        GLSUser.GLSSession session = first.getSession();
        session.mUserData.put("firstName", "Pat");
        BaseActivity joined = screen(new Intent().putExtra("session", session.mKey)).get();
        assertSame(session, joined.getSession());
        // A screen with no extra never joins an existing session.
        assertNotSame(session, screen(new Intent()).get().getSession());

        ActivityController<ChoosePasswordActivity> controller =
                screen(new Intent().putExtra("session", session.mKey));
        // Recreation goes through saved instance state. While the session is still registered, the
        // same object comes back.
        controller.recreate();
        assertSame(session, controller.get().getSession());

        // Once the live session is gone, the saved copy stands in for it.
        GLSUser.get(first, "user").removeSession(session.mKey);
        // The rebuilt session must carry the old key and the user data set earlier ("Pat").
        controller.recreate();
        assertNotSame(session, controller.get().getSession());
        assertEquals(session.mKey, controller.get().getSession().mKey);
        assertEquals("Pat", controller.get().getUserData().get("firstName"));
    }

    @Test
    public void notificationWithoutALiveSessionIsCanceled() {
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        // Two notifications with different tags, so each cancellation below can be checked on its
        // own.
        notifications.notify("user-1", 1, notification);
        notifications.notify("user", 2, notification);

        // The key "gone" names no live session, so the screen finishes and cancels the
        // notification named by "notificationId".
        BaseActivity activity = screen(new Intent().putExtra("notificationId", "user-1")
                .putExtra("session", "gone")).get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(notifications).getNotification("user-1", 1));
        // With no "session" extra at all, the tagged notification is canceled as well.
        screen(new Intent().putExtra("notificationId", "user"));
        assertNull(shadowOf(notifications).getNotification("user", 2));

        // With the key of a session that is still live, the same notification id leaves the screen
        // open.
        String live = screen(new Intent()).get().getSession().mKey;
        activity = screen(new Intent().putExtra("notificationId", "user-1")
                .putExtra("session", live)).get();
        assertFalse(activity.isFinishing());
    }

    /**
     * The "isTop" flag decides whether finishing without a result answers the authenticator; see
     * the cancel case at the end of the next test.
     */
    private BaseActivity authenticatorScreen(boolean top) {
        return screen(new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, mResponse)
                .putExtra("isTop", top)).get();
    }

    @Test
    public void authenticatorGetsOneResultForAddSkipRetryOrCancel() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                RuntimeEnvironment.getApplication(), 0, new Intent("com.example.RESULT"), 0);
        BaseActivity top = screen(new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, mResponse)
                .putExtra("pendingIntent", pendingIntent).putExtra("isTop", true)).get();
        // This screen joins the top screen's session, so its results travel through the top
        // screen's response and pending intent.
        BaseActivity activity = screen(new Intent().putExtra("session", top.getSession().mKey)).get();
        activity.accountAuthenticatorResultForAdd("new@example.com");
        // Comes after the add; the size check below shows it adds no second answer, so only the
        // first result is reported.
        activity.accountAuthenticatorResultForSkip();
        // The answers and the broadcast are checked only after the top screen finishes.
        top.finish();
        Bundle added = (Bundle) mAnswers.get(0);
        assertEquals("new@example.com", added.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.google", added.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(1, mAnswers.size());
        ArrayList<Intent> sent = new ArrayList<Intent>(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        // The pending intent fires exactly once and carries the added account name.
        assertEquals(1, sent.size());
        assertEquals("com.example.RESULT", sent.get(0).getAction());
        assertEquals("new@example.com", sent.get(0).getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

        // Each following screen starts its own session, so its answer takes the next index: 1, 2,
        // then 3.
        authenticatorScreen(false).accountAuthenticatorResultForSkip();
        assertTrue(((Bundle) mAnswers.get(1)).getBoolean(BaseActivity.KEY_ACCOUNT_SETUP_SKIPPED));

        authenticatorScreen(false).accountAuthenticatorRetryResult();
        assertTrue(((Bundle) mAnswers.get(2)).getBoolean("retry"));

        // A top screen that finishes without a result answers with a cancel error code instead of
        // a bundle.
        authenticatorScreen(true).finish();
        assertEquals(AccountManager.ERROR_CODE_CANCELED, mAnswers.get(3));
    }

    @Test
    public void switchToGoogleMailBroadcastsSetsAndLogs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GoogleMail.switchToGoogleMail(context);

        // Passing a null receiver returns the current sticky intent for the filter without
        // registering anything.
        Intent sticky = context.registerReceiver(null,
                new IntentFilter("com.google.android.gsf.loginservice.GOOGLE_MAIL_SWITCH"));
        assertTrue(sticky.getBooleanExtra("useGoogleMail", false));
        assertEquals("1", Settings.Global.getString(context.getContentResolver(), "use_google_mail"));
        ArrayList<EventLog.Event> events = new ArrayList<EventLog.Event>();
        // Reads the events logged under this tag; the first one's data must be "1".
        EventLog.readEvents(new int[] { 205011 }, events);
        assertEquals("1", events.get(0).getData());
    }

    @Test
    public void gservicesBackedChecks() {
        BaseActivity activity = screen(new Intent()).get();
        // Null until the "device_country" setting exists.
        assertNull(activity.getCountry());
        TestUtil.putSetting("device_country", "de");
        assertEquals("de", activity.getCountry());

        assertFalse(activity.isESEnabled());
        TestUtil.putSetting("google_login_gplus", "1");
        assertTrue(activity.isESEnabled());
        // A non-null hook value overrides the setting; it is reset to null so later tests read the
        // setting again.
        BaseActivity.sTestHooks.mGPlus = "0";
        assertFalse(activity.isESEnabled());
        BaseActivity.sTestHooks.mGPlus = null;

        // The default locale is process-wide, and the test leaves it at US. Japanese shows the
        // last name first by default; US does so only once the setting below holds "*en*".
        Locale.setDefault(Locale.JAPAN);
        assertTrue(activity.shouldDisplayLastNameFirst());
        Locale.setDefault(Locale.US);
        assertFalse(activity.shouldDisplayLastNameFirst());
        TestUtil.putSetting("google_setup:lastnamefirst_countries", "*en*");
        assertTrue(activity.shouldDisplayLastNameFirst());

        assertTrue(activity.hasNetworkConnection());
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the check reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(activity.hasNetworkConnection());
    }
}
