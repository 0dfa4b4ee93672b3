/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface PacketListener {
    /**
     * Called on the connection's reader thread for each received packet that the listener's
     * filter accepts.
     */
    void processPacket(Packet packet);
}
