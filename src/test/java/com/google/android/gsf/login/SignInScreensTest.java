/*
 * Drives the sign-in activities with intent extras that pick their mode: add account, relogin by
 * account name, confirm credentials, or a provisioned email and name. Tests type into the username
 * and password fields, fire focus changes and clicks, and answer the agreement dialog through
 * pressDone. They check the title, the next button's state, field errors, the result code, and
 * what the session and user data hold. Further tests cover the profile screen handing its session
 * to the password screen. They also cover the wait for the device country, which ends on the
 * checkin digest, a cancel or a 10 s timeout.
 */
package com.google.android.gsf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gsf.AppTestRunner;
import com.google.android.gsf.R;
import com.google.android.gsf.TestUtil;
import com.google.android.gsf.loginservice.GLSUser;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(AppTestRunner.class)
public class SignInScreensTest {

    /**
     * setup() takes the activity through create, start and resume, so its views are ready to use.
     */
    private static UsernamePasswordActivity signIn(Intent intent) {
        return Robolectric.buildActivity(UsernamePasswordActivity.class, intent).setup().get();
    }

    private static Intent addAccount() {
        return new Intent().putExtra("addAccount", true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the newest dialog, then idles the main looper so any
     * follow-up work runs before the test checks the result.
     */
    private static void pressDone() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addAccountTakesUsernameAndPasswordAfterTheAgreement() {
        UsernamePasswordActivity activity = signIn(addAccount());
        View next = activity.findViewById(R.id.next_button);
        assertEquals("Sign in", text(activity, R.id.title));
        // Next stays disabled until both the username and the password hold text.
        assertFalse(next.isEnabled());

        activity.mUsernameEdit.setText("user@example.com");
        activity.mPasswordEdit.setText("secret");
        assertTrue(next.isEnabled());
        // Next opens the agreement dialog. Done on that dialog finishes with RESULT_OK and the
        // password stored under "Passwd".
        next.performClick();
        pressDone();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("user@example.com", activity.getSession().mUsername);
        assertEquals("secret", activity.getUserData().get("Passwd"));
        // Accepting records in the session that the terms were shown.
        assertTrue(activity.getSession().mTermsOfServiceShown);
    }

    @Test
    public void usernameAndPasswordChecks() {
        UsernamePasswordActivity activity = signIn(addAccount());
        EditText username = activity.mUsernameEdit;
        View next = activity.findViewById(R.id.next_button);
        activity.mPasswordEdit.setText("secret");

        // Errors are set on focus loss, not while typing; an empty field gives the required-field
        // error.
        activity.onFocusChange(username, false);
        assertEquals("Required field", username.getError().toString());

        // A space disables next at once, before any focus change.
        username.setText("us er");
        assertFalse(next.isEnabled());
        activity.onFocusChange(username, false);
        assertEquals("Invalid character in username", username.getError().toString());

        username.setText("user@");
        activity.onFocusChange(username, false);
        assertEquals(activity.getString(R.string.invalid_username), username.getError().toString());
        assertFalse(next.isEnabled());

        // A bare name is accepted. On focus loss it is completed with @gmail.com and the error is
        // cleared.
        username.setText("user");
        assertTrue(next.isEnabled());
        activity.onFocusChange(username, false);
        assertEquals("user@gmail.com", username.getText().toString());
        assertNull(username.getError());

        // Clearing the password disables next again and gives the password field its own
        // required-field error.
        activity.mPasswordEdit.setText("");
        activity.onFocusChange(activity.mPasswordEdit, false);
        assertEquals("Required field", activity.mPasswordEdit.getError().toString());
        assertFalse(next.isEnabled());
    }

    @Test
    public void reloginAndConfirmModesShowTheSessionsUsername() {
        // An account name without addAccount selects relogin mode: the name is fixed and only the
        // password is asked for.
        Intent relogin = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com");
        UsernamePasswordActivity activity = signIn(relogin);
        assertEquals("Sign in again", text(activity, R.id.title));
        assertEquals("user@example.com", text(activity, R.id.username_fixed));
        assertEquals(View.GONE, activity.mUsernameEdit.getVisibility());
        activity.mPasswordEdit.setText("secret");
        assertTrue(activity.findViewById(R.id.next_button).isEnabled());

        // Adding confirmCredentials to the same extras switches the title back to "Sign in".
        activity = signIn(new Intent(relogin).putExtra("confirmCredentials", true));
        assertEquals("Sign in", text(activity, R.id.title));
    }

    @Test
    public void provisionedAccountAsksForItsPasswordWithANotYouLink() {
        // A provisioned email and name replace the username field with a welcome and a password
        // prompt, and hide the back button.
        UsernamePasswordActivity activity = signIn(addAccount()
                .putExtra("provisionedEmail", "pat@example.com")
                .putExtra("provisionedName", "Pat"));
        assertEquals("Welcome, Pat", text(activity, R.id.title));
        assertEquals("Enter the password for pat@example.com", text(activity, R.id.provisioned_text));
        assertEquals(View.GONE, activity.mUsernameEdit.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.back_button).getVisibility());

        TextView notYou = (TextView) activity.findViewById(R.id.not_user_text);
        assertEquals("Not Pat?", notYou.getText().toString());
        ((Spanned) notYou.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(notYou);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(activity.getSession().mProvisionedEmail);
    }

    @Test
    public void browserSignInReportsResult6() {
        UsernamePasswordActivity activity = signIn(addAccount());
        // After menu item 1 and Done, the activity's result code is 6.
        shadowOf(activity).clickMenuItem(1);
        pressDone();
        assertEquals(6, shadowOf(activity).getResultCode());
    }

    /**
     * Builds an add-account screen, fills both fields and calls start() to raise the agreement
     * dialog, then returns the dialog's text. Installing the Chrome package first adds the third
     * link.
     */
    private static String agreement(boolean multipleUsers, boolean chrome) {
        if (chrome) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.android.chrome";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        UsernamePasswordActivity activity =
                signIn(addAccount().putExtra("hasMultipleUsers", multipleUsers));
        activity.mUsernameEdit.setText("user");
        activity.mPasswordEdit.setText("secret");
        activity.start();
        TextView text = (TextView) ShadowAlertDialog.getLatestDialog()
                .findViewById(R.id.sign_in_agreement);
        // The links stay clickable after the view's own auto-linking.
        assertEquals(chrome ? 3 : 2,
                ((Spanned) text.getText()).getSpans(0, text.length(), LinkSpan.class).length);
        return text.getText().toString();
    }

    @Test
    public void agreementTextDependsOnUsersAndChrome() {
        // Order matters here: the package installed by the third call stays installed for the
        // fourth, and the first two calls need it absent.
        assertFalse(agreement(false, false).contains("Other users"));
        assertTrue(agreement(true, false).contains("Other users"));
        assertTrue(agreement(true, true).contains("Chrome Terms"));
        assertFalse(agreement(false, true).contains("Other users"));
    }

    @Test
    public void verifyProfileEditsNamesAndOpensChoosePasswordInTheSameSession() {
        HashMap<String, String> userData = new HashMap<String, String>();
        userData.put("firstName", "Pat");
        userData.put("lastName", "Doe");
        // The userData map prefills the first and last name fields.
        VerifyProfileActivity activity = Robolectric.buildActivity(VerifyProfileActivity.class,
                new Intent().putExtra("userData", userData)).setup().get();
        EditText first = (EditText) activity.findViewById(R.id.first_name_edit);
        assertEquals("Pat", first.getText().toString());
        assertEquals("Doe", text(activity, R.id.last_name_edit));

        first.setText("Sam");
        // Next copies the edited name into the user data, starts ChoosePasswordActivity with the
        // same session object, and finishes.
        activity.findViewById(R.id.next_button).performClick();

        assertEquals("Sam", activity.getUserData().get("firstName"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChoosePasswordActivity.class.getName(), started.getComponent().getClassName());
        ChoosePasswordActivity next =
                Robolectric.buildActivity(ChoosePasswordActivity.class, started).create().get();
        assertSame(activity.getSession(), next.getSession());
        assertTrue(activity.isFinishing());
    }

    private static WaitForDeviceCountryActivity waitForCountry() {
        return Robolectric.buildActivity(WaitForDeviceCountryActivity.class).setup().get();
    }

    @Test
    public void deviceCountryWaitEndsWithTheCheckinDigest() {
        WaitForDeviceCountryActivity activity = waitForCountry();
        assertFalse(activity.isFinishing());
        // The wait ends once a digest setting exists; the change broadcast makes the activity
        // check again.
        TestUtil.putSetting("digest", "abc");
        activity.sendBroadcast(new Intent("com.google.gservices.intent.action.GSERVICES_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // With the digest already there it ends at once.
        assertEquals(Activity.RESULT_OK, shadowOf(waitForCountry()).getResultCode());
    }

    @Test
    public void deviceCountryWaitIsCanceledByCancelOrAfterTenSeconds() {
        WaitForDeviceCountryActivity activity = waitForCountry();
        activity.findViewById(R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = waitForCountry();
        // At 9 s the activity is still waiting; the tenth second ends it as canceled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
