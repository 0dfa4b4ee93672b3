package com.google.android.gsf.gtalkservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.google.android.gtalkservice.ConnectionError;

import java.io.IOException;
import java.io.PrintWriter;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.HeartbeatConfig;
import org.jivesoftware.smack.packet.HeartbeatStat;

/**
 * Heartbeat feature. The heartbeat feature periodically sends a ping packet to the server. If the
 * server does not respond with an ack within a specified timeout period the connection is reset.
 */
public class HeartbeatAlarm extends BroadcastReceiver {

    // let's not conflict with any other action names in the world..
    private static final String HEARTBEAT_INTENT_ACTION = "com.google.android.intent.action.MCS_HEARTBEAT";

    private Context mContext;
    private AlarmManager mAlarmManager;
    private XMPPConnection mConnection;
    private AndroidEndpoint mEndpoint;
    private Intent mHeartbeatAlarmIntent;
    private PendingIntent mHeartbeatAlarmSender;
    /**
     * Regular heartbeat interval in ms from the last non-ack scheduling. mTimer is the delay of
     * the alarm now pending, which is this interval or the ack timeout.
     */
    private long mHeartbeatInterval;
    /**
     * Elapsed-realtime ms when the pending alarm fires. It is 0 when none is pending, which dump
     * reports as "No heartbeat alarm set".
     */
    private long mNextAlarmTime;
    private long mResetConnectionTs;
    private long mTimer;
    private boolean mUseWifiHeartbeatInterval;
    /**
     * True from sending a ping until any packet arrives. While it is set, the next alarm resets
     * the connection instead of pinging.
     */
    private boolean mWaitingForAck;

    private final HeartbeatStat mHeartbeatStat;

    public HeartbeatAlarm(Context context, AlarmManager alarmManager, AndroidEndpoint endpoint) {
        mContext = context;
        mAlarmManager = alarmManager;
        mEndpoint = endpoint;
        mHeartbeatStat = new HeartbeatStat(false, 0, null);
    }

    /**
     * The reset runs on its own thread so onReceive, which holds a wake lock, returns without
     * waiting for the teardown.
     */
    private void asyncResetConnection(final XMPPConnection connection) {
        new Thread("reset-XMPP-connection") {
            public void run() {
                connection.resetConnection(new IOException(
                        "HeartbeatAlarm timed out waiting for ack"));
            }
        }.start();
    }

    private void cancelAlarm() {
        mAlarmManager.cancel(mHeartbeatAlarmSender);
        // Zero marks "no alarm pending" for dump.
        mNextAlarmTime = 0;
    }

    /**
     * Computes the heartbeat interval used for the next heartbeat: the account default, lowered
     * to the server-provided interval if that is smaller, and lowered to the wifi interval when
     * the connection is on WIFI.
     */
    private long computeHeartbeatInterval() {
        Account account = mEndpoint.getAccount();
        long rate = account.getDefaultHeartbeatInterval();
        long nextHeartbeatTime = mEndpoint.getHeartbeatInterval();

        // If this value is present (from server), then we need
        // to use it as the default heartbeat interval
        if (nextHeartbeatTime > 0 && rate > nextHeartbeatTime) {
            rate = nextHeartbeatTime;
        }

        // Recorded only for dump. It becomes true only when the wifi interval actually wins.
        mUseWifiHeartbeatInterval = false;
        if (mEndpoint.getGTalkService().getReconnectManager().getNetworkType()
                == ConnectivityManager.TYPE_WIFI) {
            int wifiRate = account.getWifiHeartbeatInterval();
            // Applied after the server cap, so on wifi the smallest of the three values is used.
            if (rate > wifiRate) {
                rate = wifiRate;
                mUseWifiHeartbeatInterval = true;
            }
        }

        return rate;
    }

    private int getHeartbeatAckInterval() {
        return mEndpoint.getAccount().getHeartbeatAckTimeout();
    }

    private void log(String s) {
        Log.d(LogTag.CONN_TAG, "[HeartbeatAlarm] " + s);
    }

    private void resetHeartbeatAlarm() {
        cancelAlarm();
        setAlarm();
    }

    private void setAlarm() {
        // While waiting for an ack the alarm becomes the ack deadline. Otherwise the interval is
        // recomputed each time, so a network type change takes effect at the next scheduling.
        if (mWaitingForAck) {
            mTimer = getHeartbeatAckInterval();
        } else {
            mHeartbeatInterval = computeHeartbeatInterval();
            mTimer = mHeartbeatInterval;
            getHeartbeatStat().interval = mHeartbeatInterval;
        }

        // Elapsed realtime keeps counting during sleep, and the WAKEUP type wakes the device, so
        // heartbeats keep going with the screen off.
        mNextAlarmTime = SystemClock.elapsedRealtime() + mTimer;

        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, mNextAlarmTime,
                mHeartbeatAlarmSender);
    }

    /**
     * Clears any alarms that may have been enqueued.
     */
    public void clearAlarm() {
        // A non-null mHeartbeatAlarmIntent is the "started" marker. A second call only logs.
        synchronized (this) {
            if (mHeartbeatAlarmIntent != null) {
                // closing connection, no further tickle
                if (LogTag.sDebugConnection) {
                    log("clearAlarm");
                }
                // Must run before mHeartbeatAlarmSender is nulled below, since cancelAlarm passes
                // it to AlarmManager.
                cancelAlarm();
                mContext.unregisterReceiver(this);
                mHeartbeatAlarmIntent = null;
                mHeartbeatAlarmSender.cancel();
                mHeartbeatAlarmSender = null;
                mConnection = null;
                mWaitingForAck = false;
            } else {
                if (LogTag.sDebugConnection) {
                    log("clearAlarm: alarm not set!");
                }
            }
        }
    }

    public void dump(PrintWriter pw) {
        pw.println("Heartbeat");
        pw.println("---------");
        pw.println("Heartbeat interval: "
                + DateUtils.formatElapsedTime(mHeartbeatInterval / 1000));
        pw.println("heartbeat type: " + (mUseWifiHeartbeatInterval ? "wifi" : "cell"));
        pw.println("Current timer: " + DateUtils.formatElapsedTime(mTimer / 1000));
        pw.println("WaitingForAck: " + mWaitingForAck);

        long now = SystemClock.elapsedRealtime();
        // Seconds left. Zero or less covers both no alarm (mNextAlarmTime is 0) and an alarm
        // already due.
        long nextAlarmTimeLeft = (mNextAlarmTime - now) / DateUtils.SECOND_IN_MILLIS;
        if (nextAlarmTimeLeft > 0) {
            pw.println("Next heartbeat alarm will trigger in "
                    + DateUtils.formatElapsedTime(nextAlarmTimeLeft));
        } else {
            pw.println("No heartbeat alarm set");
        }

        // Non-zero only after a heartbeat timeout. startAlarm sets it back to 0.
        if (mResetConnectionTs > 0) {
            pw.println("Heartbeat reset connection "
                    + DateUtils.formatElapsedTime((now - mResetConnectionTs) / 1000) + " ago");
        }
    }

    public HeartbeatStat getHeartbeatStat() {
        return mHeartbeatStat;
    }

    /**
     * Initialize the heartbeat stat
     * @param config the heartbeat config sent by the server
     */
    public void initStat(HeartbeatConfig config) {
        // Both fields are reset on every call. A null config leaves them false/null and leaves the
        // endpoint settings unchanged.
        mHeartbeatStat.timeout = false;
        mHeartbeatStat.ip = null;
        if (config != null) {
            if (LogTag.sDebugConnection) {
                log("Server sent heartbeat config: " + config);
            }
            mHeartbeatStat.ip = config.ip;

            // If this value is present (from server), then we need
            // to use it as the default upload stat flag
            if (config.uploadStat != null) {
                mEndpoint.setUploadHeartbeatStat(config.uploadStat);
            }

            // Only a positive server interval is stored. computeHeartbeatInterval uses it only
            // when it is below the account default.
            if (config.interval > 0) {
                mEndpoint.setHeartbeatInterval(config.interval);
            }
        }
    }

    /**
     * This method is call after packet reception so that HeartbeatAlarm can be reset.
     */
    public void markPacketReception() {
        // Ignored before startAlarm and after clearAlarm. Any received packet proves the link is
        // alive, so it ends the ack wait and moves the next ping a full interval away.
        if (mHeartbeatAlarmIntent != null) {
            if (mWaitingForAck) {
                // received expected ack on time
                mWaitingForAck = false;
            }
            resetHeartbeatAlarm();
        }
    }

    /**
     * This method is call before packet send so that HeartbeatAlarm can be reset.
     */
    public void markPacketTransmission() {
    }

    // This is where we end up when the heartbeat alarm elapses.
    // We send a heartbeat packet to the server to verify connectivity.
    // If the server does not respond with a hearbeat packet within a timeout window,
    // we reSet the connection.
    @Override
    public void onReceive(Context context, Intent intent) {
        WakeLockDiagnostics wld = new WakeLockDiagnostics("HeartbeatAlarm");
        // Held for the whole handler and released in finally, including on the early return.
        mEndpoint.acquireSimpleWakeLock("HeartbeatAlarm");
        try {
            wld.wakeLockAcquired();
            // No alarm is rescheduled on this path.
            if (mConnection == null || !mConnection.isConnected()) {
                // Connection is closed. No point in sending the heartbeat ping.
                Log.w(LogTag.TAG, "Ignoring attempt to send heartbeat on dead connection.");
                return;
            }

            // The alarm fired while still waiting, so the ack deadline passed with no packet
            // received.
            if (mWaitingForAck) {
                log("reset connection, heartbeat timeout!");
                mEndpoint.setConnectionError(ConnectionError.HEARTBEAT_TIMEOUT);
                mEndpoint.addConnectionEvent(new Endpoint.SpecialConnectionEvent(1));
                int nwType = mEndpoint.getGTalkService().getReconnectManager().getNetworkType();
                // The interval is logged in seconds. For example, 900,000 ms logs 900.
                LogTag.logHeartbeatReset((int) mHeartbeatInterval / 1000, nwType,
                        mConnection.getHostIpAddress());
                getHeartbeatStat().timeout = true;
                // mConnection is passed here before clearAlarm nulls it. clearAlarm then stops
                // further alarms until startAlarm runs again.
                asyncResetConnection(mConnection);
                mResetConnectionTs = SystemClock.elapsedRealtime();
                clearAlarm();
                mWaitingForAck = false;
            } else {
                // No traffic seen, so we need to send a ping
                sendHeartbeatToServer();
            }
        } finally {
            wld.timeElapsedSinceWakelockAcquired();
            mEndpoint.releaseSimpleWakeLock("HeartbeatAlarm");
        }
    }

    public void sendHeartbeatToServer() {
        if (mConnection == null) {
            return;
        }
        // ping server and wait for response.
        log("sent heartbeat to server");
        mConnection.sendHeartbeat();

        // wait for the ack
        mWaitingForAck = true;
        // With mWaitingForAck now true, this reschedules the alarm as the ack deadline.
        resetHeartbeatAlarm();
    }

    public void setConnection(XMPPConnection connection) {
        mConnection = connection;
    }

    /**
     * Schedule an alarm to fire some time in the future. If no traffic is seen,
     * we'll send a heartbeat packet to the server.
     */
    public void startAlarm() {
        // Cleared even when the alarm is already started.
        mResetConnectionTs = 0;
        // Only the first call after construction or clearAlarm registers and schedules. Later
        // calls return here.
        if (mHeartbeatAlarmIntent != null) {
            if (LogTag.sDebugConnection) {
                log("startAlarm: already started, bail");
            }
            // alarm already started, bail.
            return;
        }

        if (LogTag.sDebugConnection) {
            log("startAlarm");
        }
        synchronized (this) {
            mWaitingForAck = false;
            // The receiver is registered before the alarm is scheduled, so the first broadcast has
            // somewhere to go.
            mContext.registerReceiver(this, new IntentFilter(HEARTBEAT_INTENT_ACTION));
            mHeartbeatAlarmIntent = new Intent(HEARTBEAT_INTENT_ACTION);
            mHeartbeatAlarmSender = PendingIntent.getBroadcast(mContext, 0,
                    mHeartbeatAlarmIntent, 0);
            // mWaitingForAck is false here, so the first alarm comes after a full heartbeat
            // interval.
            setAlarm();
        }
    }
}
