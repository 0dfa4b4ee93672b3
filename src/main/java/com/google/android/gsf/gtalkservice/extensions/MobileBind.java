/*
 * An IQ of type SET carrying one user in a jid element inside ss-bind. Only the XML form is built
 * here; the protobuf form is left to IQ.
 */
package com.google.android.gsf.gtalkservice.extensions;

import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

public class MobileBind extends IQ {

    public static final String NODE_NAME = "ss-bind";
    public static final String NAMESPACE = "google:mobile:messaging";
    public static final String JID = "jid";

    private final String mUser;

    public MobileBind(String user) {
        setType(Type.SET);
        mUser = user;
    }

    @Override
    public String getChildElementXML() {
        // For user "u" this builds <ss-bind
        // xmlns="google:mobile:messaging"><jid>u</jid></ss-bind>.
        StringBuffer buf = new StringBuffer();
        buf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
        buf.append('<').append(JID).append('>');
        buf.append(getUser());
        buf.append("</").append(JID).append('>');
        buf.append("</").append(NODE_NAME).append('>');
        return buf.toString();
    }
    
    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        // No specific protobuf payload, unlike the chat and idle IQs.
        return super.getExtensionProtoBuf();
    }

    public String getUser() {
        return mUser;
    }
}
