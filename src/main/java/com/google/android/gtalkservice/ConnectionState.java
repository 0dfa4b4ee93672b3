/*
 * Holds a single int connection state that can be passed between processes as a Parcelable, with
 * that int as the whole payload. isPendingReconnect and isLoggedIn test it against the named
 * constants. toString uses the state as an index into NAMES, so only the values 0 to 3 have a
 * name.
 */
package com.google.android.gtalkservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a push connection.
 */
public class ConnectionState implements Parcelable {
    public static final int IDLE = 0;
    /** Closed, with a reconnect attempt to come. */
    public static final int RECONNECTION_SCHEDULED = 1;
    public static final int CONNECTING = 2;
    public static final int LOGGED_IN = 3;

    /**
     * The order must match the constant values, from index 0 for IDLE to index 3 for LOGGED_IN; a
     * new state needs its name at the index equal to its value.
     */
    private static final String[] NAMES = { "IDLE", "RECONNECTION_SCHEDULED", "CONNECTING",
            "LOGGED_IN" };

    private final int mState;

    public ConnectionState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    public boolean isPendingReconnect() {
        return mState == RECONNECTION_SCHEDULED;
    }

    public boolean isLoggedIn() {
        return mState == LOGGED_IN;
    }

    @Override
    public String toString() {
        // Precondition: mState must be 0 to 3, the only indices NAMES has. The constructor accepts
        // any int.
        return NAMES[mState];
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mState);
    }

    public static final Parcelable.Creator<ConnectionState> CREATOR =
            new Parcelable.Creator<ConnectionState>() {
        public ConnectionState createFromParcel(Parcel source) {
            return new ConnectionState(source.readInt());
        }

        public ConnectionState[] newArray(int size) {
            return new ConnectionState[size];
        }
    };
}
