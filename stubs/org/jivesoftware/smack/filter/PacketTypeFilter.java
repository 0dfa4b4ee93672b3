/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/** Accepts packets of a class or its subclasses. */
public class PacketTypeFilter implements PacketFilter {
    private final Class<? extends Packet> mPacketType;

    public PacketTypeFilter(Class<? extends Packet> packetType) {
        mPacketType = packetType;
    }

    public boolean accept(Packet packet) {
        return mPacketType.isInstance(packet);
    }
}
