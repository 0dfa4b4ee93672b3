package com.google.android.gtalkservice;

import com.google.android.gtalkservice.IImSession;

interface IGTalkConnection {
    IImSession getDefaultImSession();
    void sendHeartbeat();
}
