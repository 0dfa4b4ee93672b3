/*
 * Builds an Idle from an incoming idle IQ, given either as XML attributes or as protobuf fields.
 * It is tied to extension id 10, the id that Idle writes.
 */
package com.google.android.gsf.gtalkservice.extensions;

import com.google.android.gsf.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The Idle packet provider parses idle IQ packets.
 */
public class IdleProvider implements IQProvider {

    public IdleProvider() {
        // No explicit initialization needed.
    }

    /**
     * Parse an XML based idle IQ packet. 
     *
     * @throws Exception
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Moves to the first start tag and reads its attributes; if an end tag comes first, null
        // is returned.
        while (true) {
            int eventType = parser.next();
            
            switch (eventType) {
            case XmlPullParser.END_TAG:
                return null;
                
            case XmlPullParser.START_TAG:
                Idle idle = new Idle();
                // A missing idle attribute or any value other than "true" (case-insensitive, so
                // "TRUE" counts) means not idle.
                idle.setIdle("true".equalsIgnoreCase(
                        parser.getAttributeValue("", "idle")));
                String away = parser.getAttributeValue("", "away");
                // With no away attribute the flag keeps its default false.
                if (away != null) {
                    idle.setSendAwayPresenceWhenIdle("true".equalsIgnoreCase(away));
                }
                return idle;
            }
        }
    }

    public IQ parseIQ(ProtoBuf protoBuf) throws Exception {
        Idle idle = new Idle();
        // Field 1 is the idle flag; field 2 is read only if present, otherwise away stays false.
        idle.setIdle(protoBuf.getBool(1));
        
        if (protoBuf.has(2)) {        
            idle.setSendAwayPresenceWhenIdle(protoBuf.getBool(2));
        }

        return idle;
    }
        
    public int getTag() {
        // Matches the extension id 10 written by Idle.getExtensionProtoBuf.
        return 10;
    }
    
    public ProtoBufType getProtoBufType() {
        return GtalkExtensionsMessageTypes.IDLE;
    }
    
}
