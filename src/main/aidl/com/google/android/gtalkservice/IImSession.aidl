package com.google.android.gtalkservice;

import com.google.android.gtalkservice.IConnectionStateListener;

interface IImSession {
    void addConnectionStateListener(IConnectionStateListener listener);
    void removeConnectionStateListener(IConnectionStateListener listener);
}
