/*
 * Turns an incoming read IQ, given as XML or as a protobuf extension, into a ChatRead that holds
 * the user.
 */
package com.google.android.gsf.gtalkservice.extensions;

import com.google.android.gsf.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChatReadProvider implements IQProvider {

    public ChatReadProvider() {
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Skips events until the first text node, which becomes the user; if the document ends
        // first, null is returned.
        while (true) {
            int eventType = parser.next();
          
            switch (eventType) {
            case XmlPullParser.TEXT:
                return new ChatRead(parser.getText());
            case XmlPullParser.END_DOCUMENT:
                return null;
            }
        }
    }

    @Override
    public IQ parseIQ(ProtoBuf chatReadProto) throws Exception {
        // Field 1 holds the user, as written by ChatRead.getExtensionProtoBuf.
        return new ChatRead(chatReadProto.getString(1));
    }
    
    @Override
    public int getTag() {
        // Matches the extension id 6 that ChatRead writes.
        return 6;
    }

    @Override
    public ProtoBufType getProtoBufType() {
        return GtalkExtensionsMessageTypes.CHAT_READ;
    }
    
}
