/*
 * Measures how long a wake lock was held. wakeLockAcquired stamps the thread CPU time, and
 * timeElapsedSinceWakelockAcquired returns the difference, logging an event and a debug line above
 * 500 ms.
 */
package com.google.android.gsf.gtalkservice;

import android.os.SystemClock;

public class WakeLockDiagnostics
{
    private static final String TAG = "GTalkService/wake";
    public static final int WAKE_LOCK_TIME_ELAPSED_IN_MS = 500;
    private long mLastWakeLockAcquiredTs;
    private String mTag;

    public WakeLockDiagnostics(String tag)
    {
        this.mTag = tag;
    }

    public long timeElapsedSinceWakelockAcquired()
    {
        // Thread CPU time is used, so both calls must run on the same thread for the difference to
        // mean anything.
        long elapsed = SystemClock.currentThreadTimeMillis() - this.mLastWakeLockAcquiredTs;
        if (elapsed > WAKE_LOCK_TIME_ELAPSED_IN_MS)
        {
            LogTag.logEvent(LogTag.EVENT_TYPE_WAKE_LOCK_TOO_LONG);
            android.util.Log.d(TAG, "held wakelock(tag=" + this.mTag + ") for " + elapsed + " ms.");
        }
        return elapsed;
    }

    public void wakeLockAcquired()
    {
        this.mLastWakeLockAcquiredTs = SystemClock.currentThreadTimeMillis();
    }
}
