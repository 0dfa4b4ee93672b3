/*
 * Matches HTTP response packets arriving on an XMPP connection to callbacks registered under the
 * request's packet id. Callers register a callback with addPending, initConnection subscribes this
 * listener to HttpResponse packets, and processPacket hands each response's data to the matching
 * callback.
 */
package com.google.android.gsf.gtalkservice;

import android.os.RemoteException;

import com.google.android.gtalkservice.IHttpRequestCallback;

import java.util.HashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.HttpResponse;
import org.jivesoftware.smack.packet.Packet;

public class HttpResponseManager implements PacketListener {
    private HashMap<String,IHttpRequestCallback> pending =
            new HashMap<String, IHttpRequestCallback>();

    private static void log(String s) {
        android.util.Log.d(LogTag.TAG, "[HttpRespMgr] " + s);
    }

    /**
     * A second registration under the same id replaces the first callback, which then never fires.
     */
    public void addPending(String id, IHttpRequestCallback cb) {
        pending.put(id, cb);
    }

    void initConnection(XMPPConnection connection) {
        connection.addPacketListener(this, new PacketTypeFilter(HttpResponse.class));
    }

    public void processPacket(Packet packet) {
        HttpResponse response = (HttpResponse) packet;
        if (LogTag.sVerbose) log("received packet " + response.toXML());

        String packetId = response.getPacketID();
        // Removing instead of reading means a callback fires at most once; a repeated response
        // with the same id falls to the no-callback branch.
        IHttpRequestCallback requestCallback = pending.remove(packetId);
        if (requestCallback != null) {
            try {
                requestCallback.requestComplete(response.getData());
            } catch (RemoteException e) {
                log("remote exception for tag [" + packetId + "]");
            }
        } else {
            log("no callback for tag [" + packetId + "]!");
        }
    }
}
