package com.google.android.gtalkservice;

import com.google.android.gtalkservice.IGTalkConnection;

interface IGTalkService {
    /** The main account's connection, or null when the device has no account. */
    IGTalkConnection getDefaultConnection();
    String printDiagnostics();
}
