/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers.
 */
package org.jivesoftware.smack.packet;

/** What the client observed of its heartbeats: whether one timed out, the interval, the ip. */
public class HeartbeatStat {
    public boolean timeout;
    public long interval;
    public String ip;

    public HeartbeatStat(boolean timeout, long interval, String ip) {
        this.timeout = timeout;
        this.interval = interval;
        this.ip = ip;
    }
}
