/*
 * An IQ of type SET reporting whether the client is idle and, when idle, whether away presence
 * should be sent. The same two flags are written as XML attributes or as protobuf fields under
 * extension id 10. IdleProvider reads back both forms.
 */
package com.google.android.gsf.gtalkservice.extensions;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gsf.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

public class Idle extends IQ {

    public static final String NODE_NAME = "idle";
    public static final String NAMESPACE = "google:mobile:idle";

    /**
     * Both flags start false, so a new Idle reports "not idle" until setIdle is called.
     */
    private boolean mIsIdle = false;
    private boolean mSendAwayPresenceWhenIdle = false;

    public Idle() {
        setType(Type.SET);
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE).append('"');
        buf.append(" idle=\"").append(isIdle()).append('"');
        // The away attribute appears only when the client is idle and the flag is set, so when
        // present it is always "true". Example: idle and away give <idle
        // xmlns="google:mobile:idle" idle="true" away="true" />, while not idle with away set
        // gives only idle="false".
        if (isIdle() && getSendAwayPresenceWhenIdle()) {
            buf.append(" away=\"").append(getSendAwayPresenceWhenIdle()).append('"');
        }
        buf.append(" />");
        return buf.toString();
    }
    
    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        // Extension id 10 pairs with IdleProvider.getTag.
        ProtoBuf extensionProto = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);

        // extension id, then the idle payload as extension data
        extensionProto.setInt(1, 10);

        ProtoBuf idleProto = new ProtoBuf(GtalkExtensionsMessageTypes.IDLE);
        idleProto.setBool(1, isIdle());
        // Same rule as the XML: field 2 is written only when idle with away set, and IdleProvider
        // checks for it with has(2).
        if (isIdle() && getSendAwayPresenceWhenIdle()) {
            idleProto.setBool(2, getSendAwayPresenceWhenIdle());
        }

        extensionProto.setProtoBuf(2, idleProto);
        
        return extensionProto;
    }

    public boolean getSendAwayPresenceWhenIdle() {
        return mSendAwayPresenceWhenIdle;
    }

    public boolean isIdle() {
        return mIsIdle;
    }

    public void setIdle(boolean isIdle) {
        this.mIsIdle = isIdle;
    }

    public void setSendAwayPresenceWhenIdle(boolean away) {
        this.mSendAwayPresenceWhenIdle = away;
    }

}
