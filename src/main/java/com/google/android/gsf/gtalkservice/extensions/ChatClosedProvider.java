/*
 * Turns an incoming closed IQ, given as XML or as a protobuf extension, into a ChatClosed that
 * holds the user.
 */
package com.google.android.gsf.gtalkservice.extensions;

import com.google.android.gsf.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChatClosedProvider implements IQProvider {

    public ChatClosedProvider() {
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Skips events until the first text node, which becomes the user; if the document ends
        // before any text, null is returned.
        while (true) {
            int eventType = parser.next();
          
            switch (eventType) {
            case XmlPullParser.TEXT:
                return new ChatClosed(parser.getText());
            case XmlPullParser.END_DOCUMENT:
                return null;
            }
        }
    }

    @Override
    public IQ parseIQ(ProtoBuf chatClosedProto) throws Exception {
        // Field 1 holds the user, as written by ChatClosed.getExtensionProtoBuf.
        return new ChatClosed(chatClosedProto.getString(1));
    }
    
    @Override
    public int getTag() {
        // Matches the extension id 7 that ChatClosed writes, linking that id to this provider.
        return 7;
    }

    @Override
    public ProtoBufType getProtoBufType() {
        return GtalkExtensionsMessageTypes.CHAT_CLOSED;
    }
    
}
