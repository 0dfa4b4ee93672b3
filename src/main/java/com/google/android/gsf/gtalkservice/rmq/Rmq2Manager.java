package com.google.android.gsf.gtalkservice.rmq;

import com.google.android.gsf.gtalkservice.service.GTalkService;

import java.util.LinkedList;

import org.jivesoftware.smack.packet.Packet;

/**
 * Sends persistent packets over the main endpoint's connection, keeping those that cannot be sent
 * now until the endpoint has logged in again.
 */
public class Rmq2Manager {
    private final GTalkService mGTalkService;
    private final LinkedList<Packet> mQueue = new LinkedList<Packet>();

    public Rmq2Manager(GTalkService service) {
        mGTalkService = service;
    }

    public void send(Packet packet) {
        synchronized (mQueue) {
            mQueue.add(packet);
        }
        flush();
    }

    /**
     * Sends the queued packets in order, stopping at the first that cannot be sent.
     */
    public void flush() {
        synchronized (mQueue) {
            while (!mQueue.isEmpty() && mGTalkService.getMainEndpoint() != null
                    && mGTalkService.getMainEndpoint().sendPacketOverMcsConnection(mQueue.peek())) {
                mQueue.removeFirst();
            }
        }
    }
}
