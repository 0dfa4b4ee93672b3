package com.google.android.gsf.login;

import com.google.android.gsf.loginservice.BaseActivity;

/**
 * The screen after the profile, on which the new account's password is chosen. It joins the
 * session of the screen that opened it.
 */
public class ChoosePasswordActivity extends BaseActivity {
}
