package com.google.android.gsf.loginservice;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gsf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple 'grant permissions' dialog confirming giving tokens in a background
 * operation to an app.
 *
 * This is called when a client (app) other than the one that created the
 * account asks for a token. Normal behavior is to have at least the account
 * 'own' apps (i.e. created it - including via add account and mark it shared )
 * to be able to get tokens without any user manipulation.
 *
 * For other apps, the user can 'share' the account.
 *
 */
public class GrantCredentialsPermissionActivity extends
        BaseActivity implements View.OnClickListener {


    protected LayoutInflater mInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If extras are not valid, return invalid
        // Save 'granted' and 'denied'

        setTitle(R.string.grant_credentials_permission_title);

        setContentView(R.layout.grant_credentials_permission);
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        final PackageManager pm = getPackageManager();
        // Every package sharing the calling UID is listed. A null array cancels the dialog below.
        String[] packageNames = pm.getPackagesForUid(mSession.mCallingUID);

        // Without a username, a token type or a known caller there is nothing to confirm, so the
        // request is cancelled.
        if (mSession.mUsername == null || mService == null || packageNames == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        List<String> scopes = mSession.mPermission;
        // With no explicit scopes, the token type's label is shown, or the raw token type when it
        // has no label.
        if (scopes == null || scopes.size() == 0) {
            scopes = new ArrayList<String>();
            // Fall back to the label of the requested token type

            String scopeDisplayName =
                    GLSUser.getAuthTokenLabel(this, mService);
            if (scopeDisplayName == null) {
                scopeDisplayName = mService;
            }
            scopes.add(scopeDisplayName);
        }

        LinearLayout scopesList =
                (LinearLayout) findViewById(R.id.scopes_list);

        for (String scope : scopes) {
            scopesList.addView(newScopeView(scope));
        }

        LinearLayout packages = (LinearLayout) findViewById(R.id.packages_list);

        // Packages running under the calling UID.
        for (String packageName : packageNames) {
            // The package name stays as the label when the package cannot be found.
            String appName = packageName;
            try {
                appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0))
                        .toString();
            } catch (PackageManager.NameNotFoundException e) {
                // keep the package name
            }
            packages.addView(newPackageView(appName));
        }

        TextView accountName = (TextView) findViewById(R.id.account_name);
        accountName.setText(mSession.mUsername);

        findViewById(R.id.allow_button).setOnClickListener(this);
        findViewById(R.id.deny_button).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Cleared on every click, including unknown views, so a later dialog for this session
        // falls back to the token label.
        mSession.mPermission = null;

        switch (v.getId()) {
        // dismiss the page - issue the failure callback
        case R.id.deny_button:
            // Stores "0" for this token type and calling UID, then finishes with a cancel.
            mGlsUser.setStoredPermission(mService,
                    mSession.mCallingUID, "0", mSession.mAccountManagerOptions);
            setResult(RESULT_CANCELED);
            break;
        case R.id.allow_button:
            // Stores "1" for this token type and calling UID. The caller is then answered with a
            // retry result rather than a token.
            mGlsUser.setStoredPermission(mService,
                    mSession.mCallingUID, "1", mSession.mAccountManagerOptions);
            accountAuthenticatorRetryResult();
            setResult(RESULT_OK);
            break;
        default:
            break;
        }

        finish();
    }

    private View newPackageView(String pkg) {
        // Inflated without a parent, because the view is attached afterwards by addView.
        View packageView = mInflater.inflate(
                R.layout.permissions_package_list_item, null);
        TextView packageLabel = (TextView) packageView.findViewById(R.id.package_label);
        packageLabel.setText(pkg);
        return packageView;
    }

    private View newScopeView(String scope) {
        View scopeView = mInflater.inflate(
                R.layout.permissions_scope_list_item, null);
        TextView scopeLabel =
                (TextView) scopeView.findViewById(R.id.scope_label);
        scopeLabel.setText(scope);
        return scopeView;
    }
}
