/*
 * Owns one ReconnectManager, one Rmq2Manager and, when a com.google account exists, one
 * AndroidEndpoint for the first such account. onCreate builds them in that order and starts the
 * first connection. A connectivity receiver passes each network change to the ReconnectManager,
 * together with the times of the previous connect and loss. Bound clients get the endpoint and a
 * text diagnostic, and onDestroy ends the session and clears the reconnect alarm.
 */
package com.google.android.gsf.gtalkservice.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.android.gsf.gtalkservice.AndroidEndpoint;
import com.google.android.gsf.gtalkservice.Log;
import com.google.android.gsf.gtalkservice.LogTag;
import com.google.android.gsf.gtalkservice.ReconnectManager;
import com.google.android.gsf.gtalkservice.rmq.Rmq2Manager;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkService;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps the device's push connection: the main endpoint for its com.google account, reconnected
 * as the network comes and goes.
 */
public class GTalkService extends Service {
    /**
     * Set in onCreate before the receiver is registered; the receiver and printDiagnostics use it
     * without a null check.
     */
    private ReconnectManager mReconnectManager;
    private Rmq2Manager mRmq2Manager;
    /**
     * getDefaultConnection returns it as it is, so clients get null when there is no account.
     */
    private AndroidEndpoint mMainEndpoint;
    /** elapsedRealtime of the last broadcast of a connected network, and of a lost one. */
    private long mLastNetworkConnectedTs;
    /**
     * Both are 0 until the first broadcast of that kind.
     */
    private long mLastNetworkLostTs;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo =
                    intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Called before the timestamps below are updated, so the manager sees the times of the
            // previous connect and loss, not this one's.
            mReconnectManager.networkStateChanged(networkInfo, mLastNetworkConnectedTs,
                    mLastNetworkLostTs);
            // For example, a loss at 50,000 ms elapsed sets mLastNetworkLostTs to 50,000, and the
            // next broadcast passes that value on.
            if (networkInfo.isConnected()) {
                mLastNetworkConnectedTs = SystemClock.elapsedRealtime();
            } else {
                mLastNetworkLostTs = SystemClock.elapsedRealtime();
            }
        }
    };

    private final IGTalkService.Stub mBinder = new IGTalkService.Stub() {
        public IGTalkConnection getDefaultConnection() {
            return mMainEndpoint;
        }

        public String printDiagnostics() {
            StringWriter text = new StringWriter();
            PrintWriter writer = new PrintWriter(text);
            if (mMainEndpoint != null) {
                mMainEndpoint.dump(writer);
            } else {
                writer.println("No account");
            }
            writer.println();
            mReconnectManager.dump(writer);
            writer.println();
            Log.dump(writer);
            writer.flush();
            return text.toString();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogTag.queryLoggingLevel();
        LogTag.logEvent(LogTag.EVENT_TYPE_ON_CREATE);
        mReconnectManager = new ReconnectManager(this);
        mRmq2Manager = new Rmq2Manager(this);
        // Only the first account gets an endpoint; the code does nothing with any others.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            Log.w(LogTag.TAG, "no com.google account, not connecting");
            LogTag.logEvent(LogTag.EVENT_TYPE_NO_ACCOUNT_FOUND);
        } else {
            mMainEndpoint = new AndroidEndpoint(this, accounts[0].name);
            mReconnectManager.setMainEndpoint(mMainEndpoint);
            // The manager gets the endpoint and a reset timer before connect, so a failed first
            // attempt can arm its alarm.
            mReconnectManager.resetReconnectionTimer(false);
            mMainEndpoint.connect();
        }
        // Registered even without an account, so the manager still hears of network changes.
        registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogTag.logEvent(LogTag.EVENT_TYPE_ON_UNBIND);
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public void onDestroy() {
        LogTag.logEvent(LogTag.EVENT_TYPE_ON_DESTROY);
        // Unregistered first, so no network change reaches the manager during teardown.
        unregisterReceiver(mConnectivityReceiver);
        if (mMainEndpoint != null) {
            // Ends the session and tells the server, leaving the state IDLE instead of scheduling
            // a reconnect.
            mMainEndpoint.closeConnection(true, true, false);
        }
        // Cleared after the close, so an alarm left armed from an earlier loss cannot reconnect
        // after destruction.
        mReconnectManager.clearReconnectAlarm();
        super.onDestroy();
    }

    public ReconnectManager getReconnectManager() {
        return mReconnectManager;
    }

    public Rmq2Manager getRmq2Manager() {
        return mRmq2Manager;
    }

    /** Null when the device has no com.google account. */
    public AndroidEndpoint getMainEndpoint() {
        return mMainEndpoint;
    }
}
