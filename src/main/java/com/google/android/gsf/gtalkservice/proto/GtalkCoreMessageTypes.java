package com.google.android.gsf.gtalkservice.proto;

import com.google.common.io.protocol.ProtoBufType;

/**
 * Message types of the push connection. Only fields that hold nested messages are declared; the
 * comments give the scalar fields.
 */
public class GtalkCoreMessageTypes {
    public static final ProtoBufType HEARTBEAT_PING = new ProtoBufType("HeartbeatPing");
    public static final ProtoBufType HEARTBEAT_ACK = new ProtoBufType("HeartbeatAck");
    /** 1 upload stat, 2 ip, 3 interval in ms. */
    public static final ProtoBufType HEARTBEAT_CONFIG = new ProtoBufType("HeartbeatConfig");
    /** 1 user, 2 auth token, 3 account id. */
    public static final ProtoBufType LOGIN_REQUEST = new ProtoBufType("LoginRequest");
    /** 1 error (0 when logged in), 2 heartbeat config. */
    public static final ProtoBufType LOGIN_RESPONSE = new ProtoBufType("LoginResponse");
    public static final ProtoBufType CLOSE = new ProtoBufType("Close");
    /** 1 extension id, 2 extension payload. */
    public static final ProtoBufType EXTENSION = new ProtoBufType("Extension");
    /** 1 type, 2 id, 5 extension, 6 account id, 7 child element XML. */
    public static final ProtoBufType IQ_STANZA = new ProtoBufType("IqStanza");
    /** 1 id, 2 data, 3 account id. */
    public static final ProtoBufType HTTP_RESPONSE = new ProtoBufType("HttpResponse");
    public static final ProtoBufType MESSAGE_STANZA = new ProtoBufType("MessageStanza");
    public static final ProtoBufType PRESENCE_STANZA = new ProtoBufType("PresenceStanza");
    public static final ProtoBufType BATCH_PRESENCE_STANZA = new ProtoBufType("BatchPresenceStanza");
    public static final ProtoBufType DATA_MESSAGE_STANZA = new ProtoBufType("DataMessageStanza");
    public static final ProtoBufType STREAM_ERROR_STANZA = new ProtoBufType("StreamErrorStanza");

    static {
        LOGIN_RESPONSE.addElement(2, HEARTBEAT_CONFIG);
        IQ_STANZA.addElement(5, EXTENSION);
    }
}
