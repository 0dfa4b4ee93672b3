/*
 * Wraps the raw bytes of a received jingleinfo element in a JingleInfoQuery, unparsed.
 */
package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.RawXmlIQProvider;

public  class JingleInfoQueryProvider extends RawXmlIQProvider {

    /**
     * Create the raw xml parser.
     */
    public JingleInfoQueryProvider() {
    }

    @Override
    public IQ parseRawXml(String rootElement, String namespace,
            byte[] data) {
        JingleInfoQuery query = new JingleInfoQuery();
        // Decoded with the platform default charset.
        query.setRawXml(new String(data));
        return query;
    }

}
