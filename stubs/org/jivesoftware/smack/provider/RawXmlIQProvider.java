/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers.
 */
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;

/**
 * Makes an IQ from the raw bytes of its child element XML, left unparsed.
 */
public abstract class RawXmlIQProvider {
    public abstract IQ parseRawXml(String rootElement, String namespace, byte[] data);
}
