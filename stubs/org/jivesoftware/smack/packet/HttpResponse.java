/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers.
 */
package org.jivesoftware.smack.packet;

import android.util.Base64;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

/** The response to an HTTP request sent over the connection, matched by packet id. */
public class HttpResponse extends Packet {
    private final byte[] mData;

    public HttpResponse(String packetID, byte[] data) {
        setPacketID(packetID);
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }

    public String toXML() {
        return "<http-response id=\"" + getPacketID() + "\">"
                + Base64.encodeToString(mData, Base64.NO_WRAP) + "</http-response>";
    }

    public ProtoBuf toProtoBuf() {
        ProtoBuf response = new ProtoBuf(GtalkCoreMessageTypes.HTTP_RESPONSE);
        response.setString(1, getPacketID());
        response.setBytes(2, mData);
        response.setLong(3, getAccountId());
        return response;
    }
}
