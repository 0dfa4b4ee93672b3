/*
 * Backs the Gservices settings with a single SQLite table whose primary key is the name. Insert
 * uses replace-on-conflict, so writing a name again overwrites its value and notifies observers of
 * the URI. Query, update and delete pass their selection straight to the table and ignore the URI
 * path.
 */
package com.google.android.gsf.gservices;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Holds the Gservices settings as name/value rows. The checkin and runs write them with insert,
 * which replaces a row of the same name; readers query by name.
 */
public class GservicesProvider extends ContentProvider {
    private static final String TABLE = "main";

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "gservices.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Because name is the primary key, there is at most one row per setting, which is
                // what Gservices.getString's first-row read relies on.
                db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mOpenHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE deletes the row with the same name and inserts the new one, so the
        // insert succeeds whether or not the setting existed.
        mOpenHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned URI ends with the inserted name, read from the values.
        return Uri.withAppendedPath(uri, values.getAsString("name"));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
