/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers.
 */
package org.jivesoftware.smack.packet;

/** The heartbeat settings that the server sends at login. */
public class HeartbeatConfig {
    /** Null when the server leaves the choice to the client. */
    public Boolean uploadStat;
    public String ip;
    /** In milliseconds; 0 when the server gives none. */
    public int interval;

    @Override
    public String toString() {
        return "HeartbeatConfig{interval=" + interval + ", ip=" + ip + ", uploadStat=" + uploadStat
                + "}";
    }
}
