package com.google.android.gsf.gtalkservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.io.PrintWriter;

/**
 * A one-shot wake-up alarm that runs its Runnable when the broadcast of its action arrives, from
 * AlarmManager or from anyone who sends that action.
 */
public class Alarm extends BroadcastReceiver {
    private final Context mContext;
    private final AlarmManager mAlarmManager;
    private final String mTag;
    private final Runnable mCallback;
    private String mAction;
    private PendingIntent mPendingIntent;
    private long mTimer;
    /** elapsedRealtime when the alarm fires; 0 while it is not started. */
    private long mNextAlarmTime;

    public Alarm(Context context, String tag, Runnable callback) {
        mContext = context;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mTag = tag;
        mCallback = callback;
    }

    /**
     * Sets the broadcast action and starts listening for it.
     */
    public void setAction(String action) {
        mAction = action;
        initAlarm();
    }

    /**
     * Listens for the action again after clearAlarm; does nothing while it listens.
     */
    public synchronized void initAlarm() {
        if (mPendingIntent == null) {
            mContext.registerReceiver(this, new IntentFilter(mAction));
            mPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(mAction), 0);
        }
    }

    /** The delay in ms from start to the alarm. */
    public void setTimer(long timer) {
        mTimer = timer;
    }

    public synchronized void start() {
        mNextAlarmTime = SystemClock.elapsedRealtime() + mTimer;
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, mNextAlarmTime, mPendingIntent);
    }

    public synchronized void stop() {
        if (mPendingIntent != null) {
            mAlarmManager.cancel(mPendingIntent);
        }
        mNextAlarmTime = 0;
    }

    /**
     * Stops the alarm and stops listening for its action.
     */
    public synchronized void clearAlarm() {
        stop();
        if (mPendingIntent != null) {
            mContext.unregisterReceiver(this);
            mPendingIntent.cancel();
            mPendingIntent = null;
        }
    }

    public synchronized boolean isStarted() {
        return mNextAlarmTime != 0;
    }

    public synchronized long getNextAlarmTime() {
        return mNextAlarmTime;
    }

    public void dump(PrintWriter writer) {
        writer.println("Alarm " + mTag + ": action=" + mAction + ", timer=" + mTimer
                + "ms, started=" + isStarted() + ", next=" + mNextAlarmTime);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (this) {
            mNextAlarmTime = 0;
        }
        mCallback.run();
    }
}
