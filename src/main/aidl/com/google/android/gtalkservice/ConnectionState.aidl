package com.google.android.gtalkservice;

parcelable ConnectionState;
