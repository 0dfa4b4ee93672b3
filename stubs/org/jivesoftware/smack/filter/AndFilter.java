/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/** Accepts a packet that every one of its filters accepts. */
public class AndFilter implements PacketFilter {
    private final PacketFilter[] mFilters;

    public AndFilter(PacketFilter... filters) {
        mFilters = filters;
    }

    public boolean accept(Packet packet) {
        for (PacketFilter filter : mFilters) {
            if (!filter.accept(packet)) {
                return false;
            }
        }
        return true;
    }
}
