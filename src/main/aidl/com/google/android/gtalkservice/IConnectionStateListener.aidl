package com.google.android.gtalkservice;

import com.google.android.gtalkservice.ConnectionError;
import com.google.android.gtalkservice.ConnectionState;

/** Told of each change of a connection's state or error. */
oneway interface IConnectionStateListener {
    void connectionStateChanged(in ConnectionState state, in ConnectionError error,
            long pauseDuration, String detailedState);
}
