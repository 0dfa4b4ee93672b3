/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers.
 */
package org.jivesoftware.smack;

public interface ConnectionListener {
    /** Called on the reader thread for every frame received, heartbeat acks included. */
    void packetReceived();

    /** Called once when the connection is reset or lost; not after a close asked for. */
    void connectionClosedOnError(Exception e);
}
