package com.google.android.gsf.gtalkservice;

import com.google.android.gsf.gtalkservice.rmq.Rmq2Manager;

import java.util.HashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Manager for dispatching the result and error IQ packets received via MCS to the handler
 * registered for the packet id.
 */
public class IQPacketManager implements PacketListener {
    private static final String LOG_TAG = "GTalkService";

    private Endpoint mEndpoint;
    /**
     * Maps packet id to IQPacketHandler. Every access synchronizes on the map itself.
     */
    private HashMap<String, IQPacketHandler> mHandlersMap;

    private Rmq2Manager mRmq2Manager;

    public IQPacketManager(Endpoint endpoint) {
        mEndpoint = endpoint;

        // Not synchronized because we manage the access to this directly in this class
        mHandlersMap = new HashMap<String, IQPacketHandler>();
        mRmq2Manager = mEndpoint.getGTalkService().getRmq2Manager();
    }

    private void log(String s) {
        Log.d(LOG_TAG, "[IQPacketMgr] " + s);
    }

    public void initConnection(XMPPConnection connection) {
        PacketFilter packetFilter = new AndFilter(new PacketTypeFilter(IQ.class),
                new PacketFilter() {
                    public boolean accept(Packet packet) {
                        IQ.Type type = ((IQ)packet).getType();
                        // Only replies are dispatched here. GET and SET IQs are left to other
                        // listeners.
                        return type == IQ.Type.ERROR || type == IQ.Type.RESULT;
                    }
        });
        // Further limited to packets passing the endpoint's account id filter.
        packetFilter = new AndFilter(packetFilter, mEndpoint.getAccountIdFilter());
        connection.addPacketListener(this, packetFilter);
    }

    public void processPacket(Packet packet) {
        IQ iq = (IQ)packet;
        String id = iq.getPacketID();
        IQPacketHandler handler = null;
        // The lock covers only the lookup and the removal, not the handler call, so a slow handler
        // does not block sendPacket on other threads. Removed at the lookup, so each registration
        // handles one reply, and the handler may register its id again.
        synchronized (mHandlersMap) {
            handler = mHandlersMap.remove(id);
        }
        // A reply with no registered id is dropped without logging.
        if (handler != null) {
            if (LogTag.sVerbose) {
                log("got packet " + iq.getClass().getName() + ", id=" + id);
            }
            handler.handlePacket(iq);
        }
    }

    /**
     * Sends the IQ via MCS, registering the handler (if any) for the reply with the same
     * packet id.
     */
    public boolean sendPacket(IQ iqPacket, IQPacketHandler handler) {
        return sendPacket(iqPacket, handler, false);
    }

    public boolean sendPacket(IQ iqPacket, IQPacketHandler handler, boolean isPersistent) {
        // Stamped on every packet, with or without a handler.
        iqPacket.setAccountId(mEndpoint.getAccountId());

        // The handler is registered before sending, so a fast reply still finds it.
        if (handler != null) {
            String id = iqPacket.getPacketID();
            synchronized (mHandlersMap) {
                mHandlersMap.put(id, handler);
            }
            if (LogTag.sVerbose) log("send packet "+iqPacket.getClass().getName()+", id="+id);
        }

        // A persistent packet goes to Rmq2Manager and always returns true. Otherwise the direct
        // send's result is returned; on false the handler stays registered.
        if (isPersistent) {
            mRmq2Manager.send(iqPacket);
            return true;
        } else {
            return mEndpoint.sendPacketOverMcsConnection(iqPacket);
        }
    }
}
