/*
 * Looks up one setting by name in the Gservices provider and returns the value column of the first
 * matching row, or the default when there is no row or no cursor.
 */
package com.google.android.gsf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the device's server-pushed settings from the Gservices settings provider.
 */
public class Gservices {
    public static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");

    /**
     * Returns null when the setting is absent.
     */
    public static String getString(ContentResolver resolver, String key) {
        return getString(resolver, key, null);
    }

    public static String getString(ContentResolver resolver, String key, String defaultValue) {
        Cursor cursor = resolver.query(CONTENT_URI, new String[] { "value" }, "name=?",
                new String[] { key }, null);
        if (cursor == null) {
            return defaultValue;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
        } finally {
            // The cursor is closed on every path, including when getString throws.
            cursor.close();
        }
    }
}
