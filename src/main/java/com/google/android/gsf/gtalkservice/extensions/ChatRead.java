/*
 * An IQ of type SET reporting that the chat with one user has been read. It carries the user as
 * XML text or as a protobuf extension with id 6. ChatReadProvider reads back both forms.
 */
package com.google.android.gsf.gtalkservice.extensions;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gsf.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

public class ChatRead extends IQ {

    public static final String NODE_NAME = "read";
    public static final String NAMESPACE = "google:mobile:chat";

    private final String mUser;

    public ChatRead(String user) {
        // Every ChatRead is a SET request, whether built locally or by the provider.
        setType(Type.SET);
        mUser = user;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        // For user "u" this builds <read xmlns="google:mobile:chat">u</read>.
        buf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
        buf.append(getUser());
        buf.append("</").append(NODE_NAME).append('>');
        return buf.toString();
    }
    
    /** {@inheritDoc} */
    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        ProtoBuf extensionProto = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);

        // extension id, then the chat-read payload as extension data
        extensionProto.setInt(1, 6);
        
        // Inner payload: field 1 holds the user, the field ChatReadProvider reads; it goes into
        // field 2 of the extension after id 6.
        ProtoBuf chatRead = new ProtoBuf(GtalkExtensionsMessageTypes.CHAT_READ);
        chatRead.setString(1, getUser());

        extensionProto.setProtoBuf(2, chatRead);
        
        return extensionProto;
    }

    public String getUser() {
        return mUser;
    }
}
