/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers.
 */
package org.jivesoftware.smack.packet;

import com.google.common.io.protocol.ProtoBuf;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A stanza, with an id (made up on first use when none was set) and the id of the account that
 * sends or receives it.
 */
public abstract class Packet {
    private static final AtomicLong sNextId = new AtomicLong();

    private String mPacketID;
    private long mAccountId;

    public String getPacketID() {
        if (mPacketID == null) {
            mPacketID = "pkt" + sNextId.incrementAndGet();
        }
        return mPacketID;
    }

    public void setPacketID(String packetID) {
        mPacketID = packetID;
    }

    public long getAccountId() {
        return mAccountId;
    }

    public void setAccountId(long accountId) {
        mAccountId = accountId;
    }

    public abstract String toXML();

    /** The frame that carries this packet over the connection. */
    public abstract ProtoBuf toProtoBuf();
}
