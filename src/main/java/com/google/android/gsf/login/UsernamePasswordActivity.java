/*
 * Collects an account's username and password for sign-in, adapting the screen to one of three
 * cases: a provisioned account whose name and email are already in mSession, an existing account
 * whose username is shown fixed, or a new account with both fields editable and filtered. onCreate
 * builds the views, prefills the fields and sets the Next button state. Typing and focus loss then
 * update the error flags and field errors, and updateWidgetState enables Next only when both
 * fields pass. start() shows the agreement dialog first if needed, whose Done button calls start()
 * again; it then writes the username into mSession and the password into the user data and
 * finishes with a result code.
 */
package com.google.android.gsf.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gsf.R;
import com.google.android.gsf.loginservice.BaseActivity;
import com.google.android.gsf.loginservice.GLSUser;

public class UsernamePasswordActivity extends BaseActivity
        implements View.OnFocusChangeListener {

    /**
     * Set by the options menu item; makes start() skip storing credentials and finish with result
     * code 6 instead of RESULT_OK.
     */
    private boolean mBrowserSignin;
    /**
     * True while the agreement dialog must still be shown before start() can finish; cleared only
     * by the dialog's Done button.
     */
    private boolean mShowAgreement;
    /**
     * Cached from isChromeInstalled() in onCreate; selects the agreement text variant and sets an
     * extra agreement flag in start().
     */
    private boolean mShowChrome;

    private View mBackButton;
    private View mNextButton;
    private TextView mNotUserLabel;
    private TextView mProvisionedText;

    protected EditText mPasswordEdit;
    protected EditText mUsernameEdit;
    /**
     * Each error flag is cleared by its filter's onStart and set by onInvalidCharacter, so it
     * reflects whether the latest filtered edit held a rejected character.
     */
    private boolean mPasswordError;
    private boolean mUsernameError;
    /**
     * Tells onResume where to put focus when it resets the fields after a long pause.
     */
    private boolean mShouldFocusToPassword;

    /**
     * Read by maybePrefillFields and onResume to refill empty fields; they start empty, so nothing
     * is prefilled unless they are assigned.
     */
    protected String prefilledUsername = "";
    protected String prefilledPassword = "";
    /**
     * Wall-clock time of the last onPause, compared in onResume against a one-second threshold.
     */
    private long mLastPauseMillis;

    /**
     * Two flags (multiple users, mShowChrome) pick one of four agreement texts. Done stores the
     * opt-in checkbox and re-enters start(); Cancel and dismissal do nothing, so the user stays on
     * this screen with mShowAgreement still true.
     */
    private void showAgreementDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.login_agreement_dialog, null);
        TextView agreementText = (TextView) view.findViewById(R.id.sign_in_agreement);

        agreementText.setAutoLinkMask(Linkify.ALL);
        CharSequence text;

        if (mHasMultipleUsers) {
            if (mShowChrome) {
                text = LinkSpan.linkify(this, R.string.sign_in_agreement_with_chrome_multi_user);
            } else {
                text = LinkSpan.linkify(this, R.string.sign_in_agreement_multi_user);
            }
        } else {
            if (mShowChrome) {
                text = LinkSpan.linkify(this, R.string.sign_in_agreement_with_chrome);
            } else {
                text = LinkSpan.linkify(this, R.string.sign_in_agreement);
            }
        }
        agreementText.setText(text);

        // Without this the links aren't clickable:
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        // Declared final so the Done listener can read the checkbox state when pressed.
        final CheckBox optin = (CheckBox)view.findViewById(R.id.google_play_opt_in);
        optin.setChecked(getGooglePlayOptInDefault());

        new AlertDialog.Builder(this)
            .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cache what the user chose:
                    mSession.mAgreedToPlayEmail = optin.isChecked();
                    // Must be cleared before calling start() again, or start() would reopen this
                    // dialog instead of finishing.
                    mShowAgreement = false;
                    UsernamePasswordActivity.this.start();
                }
            })
            .setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                }
            })
            .setView(view)
            .show();
    }

    private String validateEmail(String email) {
        String partialUsername = appendGmailHost(getResources(), email);

        if (partialUsername != null) {
            String domain = validateDomainNameOnly(partialUsername);
            if (domain.length() < 1 || partialUsername.trim().indexOf('@') < 1) {
                partialUsername = null;
            }
        }

        return partialUsername;
    }

    protected int getContentView() {
        return R.layout.login_activity;
    }

    @Override
    protected boolean hasMenu() {
        return true;
    }

    /**
     * Must run after setContentView, since every lookup here needs the inflated layout, and before
     * updateWidgetState, which reads both edit fields and mNextButton.
     */
    protected void initViews() {
        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);
        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

        TextView label = (TextView) findViewById(R.id.title);
        label.setText(R.string.login_activity_title);

        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mProvisionedText = (TextView) findViewById(R.id.provisioned_text);

        // Prompt for the password of the provisioned account. Hide the username field since
        // we already have it.
        if (mSession.mProvisionedEmail != null && mSession.mProvisionedName != null) {
            label.setText(
                    String.format(getString(R.string.provisioned_welcome), mSession.mProvisionedName)
            );
            mProvisionedText.setVisibility(View.VISIBLE);
            mProvisionedText.setText(
                    String.format(
                            getString(R.string.provisioned_welcome_2), mSession.mProvisionedEmail));

            mUsernameEdit.setVisibility(View.GONE);
            // The username is already known, so onResume refocuses the password.
            mShouldFocusToPassword = true;
        } else if (!mAddAccount) {
            if (!mConfirmCredentials) {
                label.setText(R.string.relogin_activity_title);
            }

            mUsernameEdit.setVisibility(View.GONE);

            TextView fixed = (TextView) findViewById(R.id.username_fixed);
            fixed.setText(mSession.mUsername);
            fixed.setVisibility(View.VISIBLE);
            mPasswordEdit.requestFocus();

        } else {
            // New account: the username may contain only ASCII letters, digits and the characters
            // @_-+.' ; with true passed to the filter, rejected characters are still appended to
            // the text but reported through onInvalidCharacter.
            mUsernameEdit.setFilters(new InputFilter[] {
                new LoginFilter.UsernameFilterGeneric(true) {
                    @Override
                    public boolean isAllowed(char c) {
                        // Allow a-z, A-Z and 0-9.
                        if (('0' <= c && c <= '9')
                          || ('a' <= c && c <= 'z')
                          || ('A' <= c && c <= 'Z')) {
                            return true;
                        }
                        String allowed = "@_-+.'";
                        return allowed.indexOf(c) != -1;
                    }
                    @Override
                    public void onInvalidCharacter(char c) {
                        mUsernameError = true;
                    }
                    @Override
                    public void onStart() {
                        mUsernameError = false;
                    }
                }
            });
            // Focus loss triggers onFocusChange validation, and text changes go to this activity's
            // inherited TextWatcher.
            mUsernameEdit.setOnFocusChangeListener(this);
            mUsernameEdit.addTextChangedListener(this);
            // A username already held in mSession is shown for editing, and focus moves on to the
            // password.
            if (mSession.mUsername != null) {
                mUsernameEdit.setText(mSession.mUsername);
                mPasswordEdit.requestFocus();
                mShouldFocusToPassword = true;
            } else {
                mUsernameEdit.requestFocus();
            }
        }
        // The password filter applies in all three cases and tracks mPasswordError the same way
        // the username filter tracks mUsernameError.
        mPasswordEdit.setFilters(new InputFilter[] {
            new LoginFilter.PasswordFilterGMail(true)  {
                @Override
                public void onInvalidCharacter(char c) {
                    mPasswordError = true;
                }
                @Override
                public void onStart() {
                    mPasswordError = false;
                }
            }
        });
        mPasswordEdit.setOnFocusChangeListener(this);
        mPasswordEdit.addTextChangedListener(this);

        setDefaultButton(mPasswordEdit, false);

        mNotUserLabel = (TextView) findViewById(R.id.not_user_text);

        // Show the "if not you" label only if we are prompted for the new account's password.
        if (mSession.mProvisionedEmail != null && mSession.mProvisionedName != null) {
            // No back button for a provisioned account; the "not you" link below is the way out.
            mBackButton.setVisibility(View.GONE);

            final String notUserLabelText = String.format(getString(R.string.provisioned_incorrect_login), mSession.mProvisionedName);
            Spannable spannableText = Spannable.Factory.getInstance().newSpannable(notUserLabelText);
            // The whole label is one clickable span; clicking it clears the provisioned identity
            // from mSession and finishes with RESULT_CANCELED.
            spannableText.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            mSession.mProvisionedEmail = null;
                            mSession.mProvisionedName = null;
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    },
                    0,
                    notUserLabelText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            mNotUserLabel.setVisibility(View.VISIBLE);
            mNotUserLabel.setText(spannableText);
            mNotUserLabel.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mNotUserLabel.setVisibility(View.GONE);
        }

        // A new account always sees the agreement, and an existing one only until start() has
        // recorded mTermsOfServiceShown.
        if (mAddAccount) {
            mShowAgreement = true;
        } else {
            mShowAgreement = !mSession.mTermsOfServiceShown;
        }
    }

    /**
     * Fills in the prefilled username and password where the fields are empty.
     */
    protected void maybePrefillFields() {
        if (TextUtils.isEmpty(mUsernameEdit.getText())) {
            mUsernameEdit.setText(prefilledUsername);
        }
        if (TextUtils.isEmpty(mPasswordEdit.getText())) {
            mPasswordEdit.setText(prefilledPassword);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mScrollView != null) {
            mScrollView.reset();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The order matters: the layout comes before initViews, and prefilling comes before
     * updateWidgetState so that Next reflects the prefilled text.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mShowChrome = isChromeInstalled();
        setContentView(getContentView());
        initViews();
        maybePrefillFields();
        updateWidgetState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Id 1 is the value onOptionsItemSelected matches to start browser sign-in.
        MenuItem mi =
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.sign_in_browser);
        mi.setIcon(R.drawable.ic_menu_account);
        Compat.menuItemSetShowAsAction(mi, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    /**
     * On focus loss, the username is checked only when adding an account: a rejected character,
     * blank text or a validateEmail failure sets an error; otherwise the field gets the normalized
     * value and the error is cleared. The password reports only rejected characters or blank text
     * and never clears an earlier error here.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mUsernameEdit && !hasFocus && mAddAccount) {
            if (mUsernameError) {
                mUsernameEdit.setError(getString(R.string.invalid_login_character));
            } else {
                String text = mUsernameEdit.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    mUsernameEdit.setError(getText(R.string.field_cant_be_blank));
                } else {
                    text = validateEmail(text);
                    if (text != null) {
                        mUsernameEdit.setText(text);
                        mUsernameEdit.setError(null);
                    } else {
                        mUsernameEdit.setError(getString(R.string.invalid_username));
                    }
                }
            }
        } else if (v == mPasswordEdit && !hasFocus) {
            if (mPasswordError) {
                mPasswordEdit.setError(getText(R.string.invalid_password_character));
            } else {
                String text = mPasswordEdit.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    mPasswordEdit.setError(getText(R.string.field_cant_be_blank));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // The flag is set before start(), so even if the agreement dialog appears first,
                // its Done button later finishes on the browser path.
                mBrowserSignin = true;
                start();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLastPauseMillis = System.currentTimeMillis();
    }

    /**
     * Refills an empty username, clears the username error and re-evaluates Next. After more than
     * 1000 ms since onPause, the password resets to prefilledPassword and focus follows
     * mShouldFocusToPassword; on the first resume mLastPauseMillis is 0, so the difference is
     * large and the reset happens.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mUsernameEdit != null) {
            if (mUsernameEdit.getText().length() == 0) {
                mUsernameEdit.setText(prefilledUsername);
            }

            mUsernameEdit.setTextKeepState(mUsernameEdit.getText());

            updateWidgetState();
            mUsernameEdit.setError(null);

            // If we're resuming more than a second after pausing, reset the password field
            // and the focus.
            if ((System.currentTimeMillis() - mLastPauseMillis) > 1000) {
                mPasswordEdit.setTextKeepState(prefilledPassword);
                if (mShouldFocusToPassword) {
                    mPasswordEdit.requestFocus();
                } else {
                    mUsernameEdit.requestFocus();
                }
            }

            // With no prefilled password, a stale password error flag and message are cleared.
            if (TextUtils.isEmpty(prefilledPassword)) {
                mPasswordError = false;
                mPasswordEdit.setError(null);
            }
        }
    }

    @Override
    public void start() {
        super.start();

        // The dialog's Done button clears mShowAgreement and calls start() again, which then
        // continues past this point.
        if (mShowAgreement) {
            showAgreementDialog();
            return;
        }

        // A provisioned email takes priority over typed text, and an existing account keeps
        // mSession.mUsername unchanged; the password goes into the user data under the PASSWORD
        // wire key.
        if (!mBrowserSignin) {
            if (mSession.mProvisionedEmail != null) {
                mSession.mUsername = mSession.mProvisionedEmail;
            } else if (mAddAccount) {
                mSession.mUsername = mUsernameEdit.getText().toString();
            }

            getUserData().put(GLSUser.RequestKey.PASSWORD.getWire(),
                    mPasswordEdit.getText().toString());
        }
        // Recorded on both paths, since reaching here means the agreement was accepted or not
        // required.
        mSession.mAgreedToPlayTos = true;
        mSession.mTermsOfServiceShown = true;
        if (mShowChrome) {
            mSession.mAgreedToChromeTosAndPrivacy = true;
        }

        if (mBrowserSignin) {
            setResult(6);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Next is enabled and focusable only when both fields pass. For a provisioned or existing
     * account the username is forced valid, since its field is hidden. For example, adding an
     * account with a valid username but an empty password gives isPasswordValid false, so Next
     * stays disabled.
     */
    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        Editable usernameEditable = mUsernameEdit.getText();
        Editable passwordEditable = mPasswordEdit.getText();

        boolean isUsernameValid =
            !mUsernameError
                && !TextUtils.isEmpty(usernameEditable)
                && (validateEmail(usernameEditable.toString()) != null);

        if (mSession.mProvisionedEmail != null || !mAddAccount) {
            isUsernameValid = true;
        }

        boolean isPasswordValid =
            !mPasswordError
                && !TextUtils.isEmpty(passwordEditable);


        mNextButton.setEnabled(isUsernameValid && isPasswordValid);
        mNextButton.setFocusable(isUsernameValid && isPasswordValid);
    }

}
