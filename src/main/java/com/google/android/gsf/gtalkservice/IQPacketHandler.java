package com.google.android.gsf.gtalkservice;

import org.jivesoftware.smack.packet.IQ;

/**
 * Interface  that the handlers of the various IQ packets must implement.
 */
public interface IQPacketHandler {
    /**
     * Called with the RESULT or ERROR reply whose packet id matched the registration.
     */
    public void handlePacket(IQ packet);
}
