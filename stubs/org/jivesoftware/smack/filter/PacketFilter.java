/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public interface PacketFilter {
    boolean accept(Packet packet);
}
