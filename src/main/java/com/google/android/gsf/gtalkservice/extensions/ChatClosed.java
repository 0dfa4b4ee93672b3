/*
 * An IQ of type SET telling the other side that the chat with one user was closed. It carries that
 * user in its XML child element or in a protobuf extension. ChatClosedProvider reads it back by
 * extension id 7.
 */
package com.google.android.gsf.gtalkservice.extensions;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gsf.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

public class ChatClosed extends IQ {

    public static final String NODE_NAME = "closed";
    public static final String NAMESPACE = "google:mobile:chat";

    private final String mUser;

    public ChatClosed(String user) {
        // Every ChatClosed is a SET request, whether built locally or by the provider.
        setType(Type.SET);
        mUser = user;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        // For user "u" this builds <closed xmlns="google:mobile:chat">u</closed>.
        buf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
        buf.append(getUser());
        buf.append("</").append(NODE_NAME).append('>');
        return buf.toString();
    }
    
    /** {@inheritDoc} */
    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        ProtoBuf extensionProto = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);

        // extension id, then the chat-closed payload as extension data
        extensionProto.setInt(1, 7);
        
        // Inner payload: field 1 holds the user, the field ChatClosedProvider reads back; it goes
        // into field 2 of the extension after id 7.
        ProtoBuf chatClosed = new ProtoBuf(GtalkExtensionsMessageTypes.CHAT_CLOSED);
        chatClosed.setString(1, getUser());

        extensionProto.setProtoBuf(2, chatClosed);
        
        return extensionProto;
    }

    public String getUser() {
        return mUser;
    }
}
