/*
 * An IQ whose child XML is a stored raw string. makeQuery builds the empty google:jingleinfo
 * query, and setRawXml stores XML received from the server.
 */
package com.google.android.gsf.gtalkservice.extensions;

import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

public class JingleInfoQuery extends IQ {

    public static final String NODE_NAME = "query";
    public static final String NAMESPACE = "google:jingleinfo";
    private String mRawStanza;

    public void makeQuery() {
        StringBuilder queryBuf = new StringBuilder();
        // The result is <query xmlns="google:jingleinfo" />.
        queryBuf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE);
        queryBuf.append("\" />");
        mRawStanza = queryBuf.toString();
    }
    
    @Override
    public String getChildElementXML() {
        // null until makeQuery or setRawXml has been called.
        return mRawStanza;
    }
    
    public void setRawXml(String rawXml) {
        mRawStanza = rawXml;
    }
    
    /** {@inheritDoc} */
    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        return super.getExtensionProtoBuf();
    }

}
