/*
 * Builds one request-properties ProtoBuf in the constructor by copying each argument into a
 * numbered field, then exposes a few of those fields by number along with the message itself.
 * Field 5 is not a direct copy but joins the country and network codes with a colon. Getters read
 * back the same numbers the constructor wrote, so both must change together.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

import java.util.Locale;

/**
 * This class is a wrapper around the request properties protobuffer.
 *
 */
public class RequestProperties {
    /**
     * Created with the field, so every instance owns its own message, typed as the
     * request-properties message.
     */
    private ProtoBuf mProtoBuf = new ProtoBuf(
            ApiDefsMessageTypes.REQUEST_PROPERTIES_PROTO);

    public RequestProperties(String userIdentifier,
                             boolean consentToPersonalization,
                             Locale locale,
                             String aid,
                             int protocolVersion,
                             String imei,
                             String androidId,
                             String simCountryIso,
                             String networkOperator,
                             String mobileCountryCode,
                             String mobileNetworkCode,
                             String clientId,
                             String clientVersion) {
        // locale must be non-null, since its language and country are read here.
        mProtoBuf.setString(6, locale.getLanguage());
        mProtoBuf.setString(7, locale.getCountry());
        mProtoBuf.setString(8, imei);
        mProtoBuf.setString(9, androidId);
        mProtoBuf.setString(10, simCountryIso);
        mProtoBuf.setString(11, networkOperator);

        mProtoBuf.setString(4, aid);
        mProtoBuf.setString(1, userIdentifier);
        mProtoBuf.setBool(2,
                consentToPersonalization);
        mProtoBuf.setInt(3, protocolVersion);
        // Plain string concatenation, so codes "310" and "260" give "310:260", and a null part
        // becomes the text "null".
        String carrier = mobileCountryCode + ":" + mobileNetworkCode;
        mProtoBuf.setString(5, carrier);

        mProtoBuf.setString(12, clientId);
        mProtoBuf.setString(13, clientVersion);
    }

    /**
     * Field 4 holds the aid argument.
     */
    public String getAid() {
        return mProtoBuf.getString(4);
    }

    public String getClientId() {
        return mProtoBuf.getString(12);
    }

    /**
     * Field 6 holds the locale's language.
     */
    public String getLanguage() {
        return mProtoBuf.getString(6);
    }

    /**
     * Returns the instance held here, so writes made through it change what the getters return.
     */
    public ProtoBuf getProtoBuf() {
        return mProtoBuf;
    }

    /**
     * Reads field 11, which the constructor fills from networkOperator, the SIM's numeric operator.
     */
    public String getSimOperatorNumericName() {
        return mProtoBuf.getString(11);
    }
}
