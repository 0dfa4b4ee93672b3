/*
 * Keeps the user on a waiting screen until a device checkin is seen, treating a non-empty
 * Gservices "digest" value as proof. onCreate returns at once if that value exists; otherwise it
 * registers for the Gservices-changed broadcast, checks again, requests a checkin by broadcast and
 * starts a 10-second timeout. The receiver finishes with RESULT_OK once the value appears, and the
 * timeout makes a last check before finishing with RESULT_OK or RESULT_CANCELED. Cancel finishes
 * with RESULT_CANCELED, and onDestroy removes the pending timeout and unregisters the receiver if
 * needed.
 */
package com.google.android.gsf.login;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.google.android.gsf.Gservices;
import com.google.android.gsf.R;
import com.google.android.gsf.loginservice.BaseActivity;

public class WaitForDeviceCountryActivity extends BaseActivity
        implements View.OnClickListener  {

    private Button mCancelButton;
    /**
     * When true, haveCheckin always reports false, so only the timeout or Cancel can end the wait.
     */
    static boolean testMode = false;
    /**
     * 10000 ms, so the timeout runnable fires 10 seconds after onCreate posts it.
     */
    private final int WAITING_FOR_DEVICE_COUNTRY_TIMEOUT = 10000;
    /**
     * Lets onDestroy unregister only when onCreate got past its first early return.
     */
    private boolean mReceiverRegistered;

    private final BroadcastReceiver mGservicesChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (haveCheckin(context.getContentResolver())) {
                returnResult(RESULT_OK);
            }
        }
    };

    private final Handler mHandler = new Handler();

    private final Runnable mTimeOutWaitingForDeviceCountry = new Runnable() {
        @Override
        public void run() {
            // Do we have one?
            if (haveCheckin(getContentResolver())) {
                returnResult(RESULT_OK);
                return;
            }
            returnResult(RESULT_CANCELED);
        }
    };

    public static boolean haveCheckin(ContentResolver resolver) {
        if (!testMode) {
            String digest = Gservices.getString(resolver, "digest");
            if (digest != null && digest.length() > 0) return true;
        }
        return false;
    }

    private void initView() {
        setContentView(R.layout.wait_for_device_country_activity);

        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mCancelButton) {
            returnResult(RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // No need to wait if we already got a checkin result.
        if (haveCheckin(getContentResolver())) {
            returnResult(RESULT_OK);
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.gservices.intent.action.GSERVICES_CHANGED");
        registerReceiver(mGservicesChangeReceiver, filter);
        mReceiverRegistered = true;

        // Check again in case the checkin finished before the receiver was registered:
        if (haveCheckin(getContentResolver())) {
            returnResult(RESULT_OK);
            return;
        }
        sendBroadcast(new Intent("android.server.checkin.CHECKIN"));

        initView();

        mHandler.postDelayed(mTimeOutWaitingForDeviceCountry, WAITING_FOR_DEVICE_COUNTRY_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending timeout keeps it from calling returnResult after the activity is
        // destroyed.
        mHandler.removeCallbacks(mTimeOutWaitingForDeviceCountry);
        if (mReceiverRegistered) {
            unregisterReceiver(mGservicesChangeReceiver);
            mReceiverRegistered = false;
        }
    }
}
