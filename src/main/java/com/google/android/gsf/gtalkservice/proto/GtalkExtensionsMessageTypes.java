package com.google.android.gsf.gtalkservice.proto;

import com.google.common.io.protocol.ProtoBufType;

/**
 * Payloads of the IQ extensions.
 */
public class GtalkExtensionsMessageTypes {
    /** 1 user. */
    public static final ProtoBufType CHAT_READ = new ProtoBufType("ChatRead");
    /** 1 user. */
    public static final ProtoBufType CHAT_CLOSED = new ProtoBufType("ChatClosed");
    /** 1 idle, 2 away. */
    public static final ProtoBufType IDLE = new ProtoBufType("Idle");
}
