/*
 * Switches the device to Google Mail mode by sending a sticky broadcast with useGoogleMail set,
 * storing "1" under the global use_google_mail setting, and writing an event log entry.
 */
package com.google.android.gsf.loginservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gsf.login.Compat;

public class GoogleMail {
    private static final String TAG = "GoogleMail";

    public static void switchToGoogleMail(Context context) {
        Log.v(TAG, "switching device to Google Mail mode");
        Intent intent = new Intent("com.google.android.gsf.loginservice."
                + "GOOGLE_MAIL_SWITCH");
        intent.putExtra("useGoogleMail", true);
        // Sticky, so receivers registered after this call still get the latest switch intent.
        context.sendStickyBroadcast(intent);
        // Stored as a device-wide global setting, so the mode outlives the broadcast.
        Settings.Global.putString(context.getContentResolver(),
                "use_google_mail", "1");
        // Write an event log entry for the switch.
        Compat.eventLogWriteEvent(205011, "1");
        Log.v(TAG, "done switching to Google Mail mode");
    }
}
