/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers.
 */
package org.jivesoftware.smack.provider;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses one kind of IQ child element, from XML or from its extension protobuf.
 */
public interface IQProvider {
    /** The parser stands before the child element. */
    IQ parseIQ(XmlPullParser parser) throws Exception;

    /** The extension payload, parsed as getProtoBufType(). */
    IQ parseIQ(ProtoBuf protoBuf) throws Exception;

    /** The extension id that the payload comes with. */
    int getTag();

    ProtoBufType getProtoBufType();
}
