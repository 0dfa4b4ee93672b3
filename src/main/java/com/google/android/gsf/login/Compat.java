package com.google.android.gsf.login;

import android.util.EventLog;
import android.view.MenuItem;

/**
 * Platform calls that the login code makes through one place.
 */
public class Compat {
    public static void menuItemSetShowAsAction(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }

    public static void eventLogWriteEvent(int tag, String value) {
        EventLog.writeEvent(tag, value);
    }
}
