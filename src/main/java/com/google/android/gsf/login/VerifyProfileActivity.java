/*
 * Lets the user confirm or edit a first and last name read from the user data, then stores the
 * edited names back and moves on to ChoosePasswordActivity. onCreate inflates the layout, wires
 * the fields, fills them and sets the button state, and start() writes the fields and launches the
 * next screen.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gsf.R;
import com.google.android.gsf.loginservice.BaseActivity;

public class VerifyProfileActivity extends BaseActivity {

    private EditText mFirstNameEdit;
    private EditText mLastNameEdit;
    private View mNextButton;
    private View mBackButton;

    private void initViews() {
        mFirstNameEdit = (EditText) findViewById(R.id.first_name_edit);
        mFirstNameEdit.addTextChangedListener(this);

        mLastNameEdit = (EditText) findViewById(R.id.last_name_edit);
        mLastNameEdit.addTextChangedListener(this);

        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);
        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);
    }

    /**
     * Reads the same FIRST_NAME and LAST_NAME wire keys that start() writes.
     */
    private void populateFields() {
        String firstName =
            getUserData().get(BackendStub.Key.FIRST_NAME.getWire());
        String lastName =
            getUserData().get(BackendStub.Key.LAST_NAME.getWire());
        mFirstNameEdit.setText(firstName);
        mLastNameEdit.setText(lastName);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.verify_profile_activity);

        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initViews();
        populateFields();
        updateWidgetState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume puts focus on the first name field.
        mFirstNameEdit.requestFocus();
    }

    @Override
    public void start() {
        getUserData().put(BackendStub.Key.FIRST_NAME.getWire(),
            mFirstNameEdit.getText().toString());
        getUserData().put(BackendStub.Key.LAST_NAME.getWire(),
            mLastNameEdit.getText().toString());

        Intent intent = new Intent(this, ChoosePasswordActivity.class);
        startActivityForResult(intent, 1012);
        // Finishing right after the launch removes this screen from the back stack.
        finish();
    }
}
