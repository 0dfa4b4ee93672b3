/*
 * An IQ whose child element is a caller-supplied XML string, sent as is. The element name and
 * namespace are stored alongside it but are not used to build that XML. The protobuf form is left
 * to IQ.
 */
package com.google.android.gsf.gtalkservice.extensions;

import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

public class ExtensibleIQ extends IQ {
    private String mNamespace;

    private String mElementName;

    /**
     * Raw child XML returned by getChildElementXML; it stays null until setExtension is called.
     */
    private String mExtension;

    public ExtensibleIQ() {}

    public ExtensibleIQ(String element, String namespace) {
        setElementName(element);
        setNamespace(namespace);
    }

    public String getElementName() {
        return mElementName;
    }
    
    public String getNamespace() {
        return mNamespace;
    }

    public void setNamespace(String ns) {
        this.mNamespace = ns;
    }

    public void setElementName(String name) {
        this.mElementName = name;
    }

    public void setExtension(String extension) {
        this.mExtension = extension;
    }

    @Override
    public String getChildElementXML() {
        // Returned verbatim, so the caller must supply complete XML that matches the element name
        // and namespace it set.
        return mExtension;
    }

    /** {@inheritDoc} */
    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        return super.getExtensionProtoBuf();
    }

}
