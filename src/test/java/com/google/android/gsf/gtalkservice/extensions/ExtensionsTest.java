/*
 * Round-trips the mobile chat and idle IQ extensions through both of their encodings. One is the
 * child element XML, read back by an XmlPullParser. The other is the protobuf stanza, whose
 * extension payload is parsed with the provider's message type. Raw-XML extensions instead carry
 * their XML as a string in field 7 of the stanza.
 */
package com.google.android.gsf.gtalkservice.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.google.android.gsf.AppTestRunner;
import com.google.common.io.protocol.ProtoBuf;

import java.io.StringReader;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;

@RunWith(AppTestRunner.class)
public class ExtensionsTest {

    /**
     * Parses only the child element XML, with namespace processing on so the provider sees the
     * xmlns.
     */
    private static IQ fromXml(IQProvider provider, IQ iq) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(iq.getChildElementXML()));
        return provider.parseIQ(parser);
    }

    /** Through the wire form: the extension in the stanza, its payload as bytes. */
    private static IQ fromProto(IQProvider provider, IQ iq) throws Exception {
        ProtoBuf extension = iq.toProtoBuf().getProtoBuf(5);
        // The extension's field 1 names its kind and must match the provider's tag.
        assertEquals(provider.getTag(), extension.getInt(1));
        return provider.parseIQ(new ProtoBuf(provider.getProtoBufType())
                .parse(extension.getBytes(2)));
    }

    @Test
    public void chatReadAndChatClosedRoundTrip() throws Exception {
        ChatRead read = new ChatRead("a@b");
        assertEquals("<read xmlns=\"google:mobile:chat\">a@b</read>", read.getChildElementXML());
        assertEquals("a@b", ((ChatRead) fromXml(new ChatReadProvider(), read)).getUser());
        assertEquals("a@b", ((ChatRead) fromProto(new ChatReadProvider(), read)).getUser());

        ChatClosed closed = new ChatClosed("c@d");
        assertEquals("c@d", ((ChatClosed) fromXml(new ChatClosedProvider(), closed)).getUser());
        assertEquals("c@d", ((ChatClosed) fromProto(new ChatClosedProvider(), closed)).getUser());
        assertEquals(IQ.Type.SET, closed.getType());
    }

    @Test
    public void idleCarriesAwayOnlyWhenIdle() throws Exception {
        Idle idle = new Idle();
        idle.setIdle(true);
        idle.setSendAwayPresenceWhenIdle(true);
        // The away attribute appears here only because idle is true.
        assertEquals("<idle xmlns=\"google:mobile:idle\" idle=\"true\" away=\"true\" />",
                idle.getChildElementXML());
        Idle parsed = (Idle) fromXml(new IdleProvider(), idle);
        assertTrue(parsed.isIdle() && parsed.getSendAwayPresenceWhenIdle());
        parsed = (Idle) fromProto(new IdleProvider(), idle);
        assertTrue(parsed.isIdle() && parsed.getSendAwayPresenceWhenIdle());

        // With idle false, the away flag is still set, yet it is left out of the XML and also
        // reads back false from the proto form.
        idle.setIdle(false);
        assertFalse(idle.getChildElementXML().contains("away"));
        parsed = (Idle) fromProto(new IdleProvider(), idle);
        assertFalse(parsed.isIdle() || parsed.getSendAwayPresenceWhenIdle());
    }

    @Test
    public void rawXmlExtensionsTravelAsTheirXml() {
        JingleInfoQuery query = new JingleInfoQuery();
        query.makeQuery();
        // The whole query element travels as a string in field 7 rather than as a typed payload.
        String xml = query.toProtoBuf().getString(7);
        assertEquals("<query xmlns=\"google:jingleinfo\" />", xml);
        assertEquals(xml, new JingleInfoQueryProvider()
                .parseRawXml("query", "google:jingleinfo", xml.getBytes()).getChildElementXML());

        assertEquals("<ss-bind xmlns=\"google:mobile:messaging\"><jid>a@b</jid></ss-bind>",
                new MobileBind("a@b").toProtoBuf().getString(7));

        ExtensibleIQ extensible = new ExtensibleIQ("e", "ns");
        // With no extension set, field 7 is left empty, so getString gives null.
        assertNull(extensible.toProtoBuf().getString(7));
        extensible.setExtension("<e xmlns=\"ns\"/>");
        assertEquals("<e xmlns=\"ns\"/>", extensible.toProtoBuf().getString(7));
    }
}
