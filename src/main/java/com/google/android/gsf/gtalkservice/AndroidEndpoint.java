/*
 * Adds a heartbeat alarm and a table of named partial wake locks to the base endpoint. After each
 * login that leaves a live connection stored, the alarm gets that connection and the server's
 * heartbeat config, and it starts. Every frame received marks a reception on the alarm, and a
 * closed connection clears it. A wake lock is made once per tag and reused, under the object's
 * monitor.
 */
package com.google.android.gsf.gtalkservice;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;

import com.google.android.gsf.gtalkservice.service.GTalkService;

import java.io.PrintWriter;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

/**
 * The device's main endpoint, which keeps its connection alive with the heartbeat.
 */
public class AndroidEndpoint extends Endpoint {
    private final HeartbeatAlarm mHeartbeatAlarm;
    /**
     * Holds one lock per tag, made on its first acquire and kept for reuse; this class has no code
     * that removes an entry.
     */
    private final HashMap<String, PowerManager.WakeLock> mWakeLocks =
            new HashMap<String, PowerManager.WakeLock>();
    /** The server's heartbeat interval in ms; 0 until it sends one. */
    private long mHeartbeatInterval;
    /**
     * Set from outside; here it is only printed by dump.
     */
    private boolean mUploadHeartbeatStat;

    public AndroidEndpoint(GTalkService service, String username) {
        super(service, username);
        mHeartbeatAlarm = new HeartbeatAlarm(service,
                (AlarmManager) service.getSystemService(Context.ALARM_SERVICE), this);
    }

    public long getHeartbeatInterval() {
        return mHeartbeatInterval;
    }

    public void setHeartbeatInterval(long heartbeatInterval) {
        mHeartbeatInterval = heartbeatInterval;
    }

    public void setUploadHeartbeatStat(boolean uploadHeartbeatStat) {
        mUploadHeartbeatStat = uploadHeartbeatStat;
    }

    public synchronized void acquireSimpleWakeLock(String tag) {
        PowerManager.WakeLock wakeLock = mWakeLocks.get(tag);
        if (wakeLock == null) {
            PowerManager powerManager =
                    (PowerManager) getGTalkService().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            mWakeLocks.put(tag, wakeLock);
        }
        // Wake locks are reference counted by default, so two acquires for a tag take two releases
        // before the lock lets go.
        wakeLock.acquire();
    }

    public synchronized void releaseSimpleWakeLock(String tag) {
        PowerManager.WakeLock wakeLock = mWakeLocks.get(tag);
        // An unknown tag, or a lock no longer held, is ignored, so an extra release does not
        // throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onLoggedIn(XMPPConnection connection) {
        super.onLoggedIn(connection);
        // The base class disconnects without storing the connection when the state left CONNECTING
        // meanwhile, so the alarm starts only for a stored, live connection.
        if (isConnected()) {
            mHeartbeatAlarm.setConnection(connection);
            mHeartbeatAlarm.initStat(connection.getHeartbeatConfig());
            mHeartbeatAlarm.startAlarm();
        }
    }

    @Override
    protected void onPacketReceived() {
        mHeartbeatAlarm.markPacketReception();
    }

    @Override
    protected void onConnectionClosed() {
        // The base class calls this only when a stored connection was closed, so the alarm stops
        // together with it.
        mHeartbeatAlarm.clearAlarm();
    }

    public void sendHeartbeat() {
        mHeartbeatAlarm.sendHeartbeatToServer();
    }

    @Override
    public void dump(PrintWriter writer) {
        super.dump(writer);
        writer.println("Upload heartbeat stat: " + mUploadHeartbeatStat);
        mHeartbeatAlarm.dump(writer);
    }
}
