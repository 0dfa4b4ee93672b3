/*
 * Wraps a single int error code for a push connection so that it can be passed between processes
 * as a Parcelable. The parcel carries only that int: writeToParcel writes it and CREATOR reads it
 * back. toString names the three known codes and prints any other value as "ERROR " followed by
 * the number, so new ConnectionError(2) prints "ERROR 2".
 */
package com.google.android.gtalkservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Why a push connection is down.
 */
public class ConnectionError implements Parcelable {
    public static final int NONE = 0;
    public static final int NO_NETWORK = 1;
    public static final int HEARTBEAT_TIMEOUT = 6;

    private final int mError;

    public ConnectionError(int error) {
        mError = error;
    }

    public int getError() {
        return mError;
    }

    @Override
    public String toString() {
        return mError == NONE ? "NONE" : mError == NO_NETWORK ? "NO_NETWORK"
                : mError == HEARTBEAT_TIMEOUT ? "HEARTBEAT_TIMEOUT" : "ERROR " + mError;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mError);
    }

    public static final Parcelable.Creator<ConnectionError> CREATOR =
            new Parcelable.Creator<ConnectionError>() {
        public ConnectionError createFromParcel(Parcel source) {
            return new ConnectionError(source.readInt());
        }

        public ConnectionError[] newArray(int size) {
            return new ConnectionError[size];
        }
    };
}
