/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers.
 */
package org.jivesoftware.smack.packet;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

/**
 * An info/query stanza. On the wire it carries its extension protobuf when it has one, and its
 * child element XML otherwise.
 */
public abstract class IQ extends Packet {
    /** Sent as the ordinal. */
    public enum Type { GET, SET, RESULT, ERROR }

    private Type mType = Type.GET;

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public abstract String getChildElementXML();

    /**
     * The extension (id in field 1, payload in field 2), or null to send the child XML instead.
     */
    protected ProtoBuf getExtensionProtoBuf() {
        return null;
    }

    public String toXML() {
        String child = getChildElementXML();
        return "<iq id=\"" + getPacketID() + "\" type=\"" + mType.name().toLowerCase() + "\">"
                + (child != null ? child : "") + "</iq>";
    }

    public ProtoBuf toProtoBuf() {
        ProtoBuf stanza = new ProtoBuf(GtalkCoreMessageTypes.IQ_STANZA);
        stanza.setInt(1, mType.ordinal());
        stanza.setString(2, getPacketID());
        stanza.setLong(6, getAccountId());
        ProtoBuf extension = getExtensionProtoBuf();
        if (extension != null) {
            stanza.setProtoBuf(5, extension);
        } else {
            stanza.setString(7, getChildElementXML());
        }
        return stanza;
    }
}
