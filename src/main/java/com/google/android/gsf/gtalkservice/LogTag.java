/*
 * Holds the service's log tags, its debug switches and its event-log writers. queryLoggingLevel
 * samples the system's per-tag log levels into static flags that callers test before logging,
 * while enableDebugLogs sets a separate runtime switch read by Log.isLoggable. The log methods
 * pack several small integers into one or two values and write them to the Android event log under
 * fixed event tag numbers.
 */
package com.google.android.gsf.gtalkservice;

import android.util.EventLog;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBufType;

public class LogTag {
    public static final String TAG = "GTalkService";
    public static final String SMACK_TAG = "Smack";
    public static final String CONN_TAG = "GTalkService/c";
    public static final String PRESENCE_TAG = "GTalkService/p";
    public static final String RMQ_TAG = "Rmq";
    public static final String WAKELOCK_TAG = "GTalkService/wake";

    public static final int EVENT_TYPE_CREATE_CONNECTION = 0;
    public static final int EVENT_TYPE_LOGIN = 1;
    public static final int EVENT_TYPE_LOGOUT = 2;
    public static final int EVENT_TYPE_ON_CREATE = 3;
    public static final int EVENT_TYPE_ON_DESTROY = 4;
    public static final int EVENT_TYPE_ON_UNBIND = 5;
    public static final int EVENT_TYPE_DEVICE_STORAGE_LOW = 6;
    public static final int EVENT_TYPE_DEVICE_STORAGE_OK = 7;
    public static final int EVENT_TYPE_CLEAR_WAKELOCK_ALARM_FIRED = 8;
    public static final int EVENT_TYPE_ANDROID_ID_ZERO = 9;
    public static final int EVENT_TYPE_WAKE_LOCK_TOO_LONG = 10;
    public static final int EVENT_TYPE_NO_ACCOUNT_FOUND = 11;
    public static final int EVENT_TYPE_PACKETS_DROPPED = 12;
    public static final int EVENT_TYPE_PACKET_QUEUE_REACHED_HIGHWATERMARK = 13;
    public static final int EVENT_TYPE_PACKET_QUEUE_BELOW_HIGHWATERMARK = 14;

    /**
     * Read through getShowDebugLogs; queryLoggingLevel never changes it, only enableDebugLogs
     * does.
     */
    public static boolean sShowDebugLogs = false;

    public static final int CONNECTION_EVENT_TYPE_STATE = 0;
    public static final int CONNECTION_EVENT_TYPE_ATTEMPT_FAILED = 1;

    /** Sign multiplier for push protos sent from the device. */
    private static final int PUSH_SENT_FROM_DEVICE = -1;
    /**
     * Message-type codes for logRmq2; getMessageType negates them for messages sent from the
     * device, so -2 is a chat message sent and 2 one received.
     */
    public static final int PUSH_UNKNOWN = 0;
    public static final int PUSH_LOGIN = 1;
    public static final int PUSH_CHAT_MSG = 2;
    public static final int PUSH_DATA_MSG = 3;
    public static final int PUSH_IQ = 4;
    public static final int PUSH_PRESENCE = 5;
    public static final int PUSH_STREAM_ACK = 6;
    public static final int PUSH_HEARTBEAT_PING = 7;
    public static final int PUSH_HEARTBEAT_ACK = 8;
    public static final int PUSH_CONNECTION_CLOSE = 9;
    public static final int PUSH_STREAM_ERROR = 10;

    /**
     * Plain static fields, false until queryLoggingLevel sets them.
     */
    public static boolean sDebug = false;
    public static boolean sVerbose = false;
    public static boolean sDebugPresence = false;
    public static boolean sDebugConnection = false;
    public static boolean sDebugRmq = false;


    public static void enableDebugLogs(boolean enable) {
    	android.util.Log.i(TAG, "### enable debug logs : " + enable);
    	LogTag.sShowDebugLogs = enable;
    }

    /**
     * Login request and response share PUSH_LOGIN, and both presence stanza types share
     * PUSH_PRESENCE.
     */
    private static int getMessageType(ProtoBufType type, boolean send) {
        int mt = PUSH_UNKNOWN;
        if (type == GtalkCoreMessageTypes.HEARTBEAT_PING) {
            mt = PUSH_HEARTBEAT_PING;
        } else if (type == GtalkCoreMessageTypes.HEARTBEAT_ACK) {
            mt = PUSH_HEARTBEAT_ACK;
        } else if (type == GtalkCoreMessageTypes.LOGIN_RESPONSE ||
                type == GtalkCoreMessageTypes.LOGIN_REQUEST) {
            mt = PUSH_LOGIN;
        } else if (type == GtalkCoreMessageTypes.MESSAGE_STANZA) {
            mt = PUSH_CHAT_MSG;
        } else if (type == GtalkCoreMessageTypes.PRESENCE_STANZA ||
                type == GtalkCoreMessageTypes.BATCH_PRESENCE_STANZA) {
            mt = PUSH_PRESENCE;
        } else if (type == GtalkCoreMessageTypes.IQ_STANZA) {
            mt = PUSH_IQ;
        } else if (type == GtalkCoreMessageTypes.DATA_MESSAGE_STANZA) {
            mt = PUSH_DATA_MSG;
        } else if (type == GtalkCoreMessageTypes.CLOSE) {
            mt = PUSH_CONNECTION_CLOSE;
        } else if (type == GtalkCoreMessageTypes.STREAM_ERROR_STANZA) {
            mt = PUSH_STREAM_ERROR;
        } else {
            // Unknown types return 0 directly, which logRmq2 treats as the signal to skip logging.
            return PUSH_UNKNOWN;
        }
        if (send) {
            // Example: a HEARTBEAT_PING being sent gives 7 * -1 = -7.
            mt *= PUSH_SENT_FROM_DEVICE;
        }
        return mt;
    }

    public static boolean getShowDebugLogs() {
        return sShowDebugLogs;
    }

    public static void logConnectionClosed(int proto, int connectionState, int error) {
        // Puts the connection state above the low 8 bits: proto 3 and state 2 give 3 + (2 << 8) =
        // 515. proto must stay below 256 to remain separate from the state.
        proto = proto + (connectionState << 8);
        EventLog.writeEvent(204003, proto, error);

    }

    public static void logConnectionEvent(int connectionState, int proto, int state,
            int reconnectAttempts) {
        // One byte per field in a single int: connection state 1, proto 2, state 3 and 4 attempts
        // give 0x01020304. Each field must be below 256, and a connection state of 128 or more
        // makes the int negative.
        int val = (connectionState << 24) + (proto << 16) + (state << 8)
                + reconnectAttempts;
        EventLog.writeEvent(204002, val);
    }

    public static void logEvent(int eventcode) {
        EventLog.writeEvent(204001, eventcode);
    }

    public static void logHeartbeatReset(int heartbeatInterval, int proto, String pingHostname) {
        // heartbeatInterval is in seconds so better in the lower 16 bits
        proto = heartbeatInterval + (proto << 16);
        EventLog.writeEvent(204004, proto, pingHostname);
    }

    public static void logRmq2(ProtoBufType type, String stanzaId, int counterValue, int queueId, boolean send) {
        int mt = getMessageType(type, send);
        // Messages of unmapped types are not written to the event log at all.
        if (mt == PUSH_UNKNOWN) {
            return;
        }
        EventLog.writeEvent(204005, mt, stanzaId, counterValue,
                queueId);
    }

    /**
     * The s* flags hold whatever this call last read, so later changes to the system log levels
     * show only after it runs again.
     */
    public static void queryLoggingLevel() {
        sDebug = android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
        sVerbose = android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE);
        sDebugConnection = android.util.Log.isLoggable(CONN_TAG, android.util.Log.DEBUG);
        sDebugPresence = android.util.Log.isLoggable(PRESENCE_TAG, android.util.Log.DEBUG);
        sDebugRmq = android.util.Log.isLoggable(RMQ_TAG, android.util.Log.DEBUG);
    }
}
