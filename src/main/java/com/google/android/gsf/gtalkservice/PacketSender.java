package com.google.android.gsf.gtalkservice;

import org.jivesoftware.smack.packet.Packet;

/**
 * Generic interface that different components can use to send out packets.
 */
public interface PacketSender {
    /**
	 * Sends a the given packet to the server. Returns false if a connection to
	 * the server cannot be obtained
	 * 
	 * @param packet the MCS packet that we would like to send.
	 * @return boolean true if the packet was actually sent to the server,
	 *         otherwise false
	 */
    boolean sendPacketOverMcsConnection(Packet packet);
}
