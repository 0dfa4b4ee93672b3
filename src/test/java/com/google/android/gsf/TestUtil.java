package com.google.android.gsf;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.PushServer;

/** Plays the host's part in tests: settings, the account, and waiting on the main looper. */
public class TestUtil {
    public static final Account ACCOUNT = new Account("user@example.com", "com.google");

    public static void putSetting(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Gservices.CONTENT_URI, values);
    }

    /** Starts the push stand-in and points the push connection's settings at it. */
    public static PushServer startPushServer(int heartbeatInterval) throws IOException {
        PushServer server = new PushServer(heartbeatInterval);
        putSetting("gtalk_hostname", "127.0.0.1");
        putSetting("gtalk_port", Integer.toString(server.getPort()));
        return server;
    }

    /** Adds the account with a token "<type>-token" for each token type. */
    public static void addAccount(String... tokenTypes) {
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accountManager).addAccount(ACCOUNT);
        for (String type : tokenTypes) {
            accountManager.setAuthToken(ACCOUNT, type, type + "-token");
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
