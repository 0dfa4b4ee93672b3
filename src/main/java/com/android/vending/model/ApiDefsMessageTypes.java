package com.android.vending.model;

import com.google.common.io.protocol.ProtoBufType;

/**
 * Message types of the store API. Only fields that hold nested messages are declared; the scalar
 * fields are the tags that the wrapper classes use.
 */
public class ApiDefsMessageTypes {
    /** Fields 1 to 13, as RequestProperties fills them. */
    public static final ProtoBufType REQUEST_PROPERTIES_PROTO = new ProtoBufType("RequestProperties");
    /** Field 1: the etag for If-None-Match. */
    public static final ProtoBufType REQUEST_SPECIFIC_PROPERTIES_PROTO =
            new ProtoBufType("RequestSpecificProperties");
    /** Fields as ResponsePropertiesProto names them. */
    public static final ProtoBufType RESPONSE_PROPERTIES_PROTO = new ProtoBufType("ResponseProperties");
    /** 1 package name, 2 version code, 3 nonce. */
    public static final ProtoBufType CHECK_LICENSE_REQUEST_PROTO = new ProtoBufType("CheckLicenseRequest");
    /** 1 response code, 2 signed data, 3 signature. */
    public static final ProtoBufType CHECK_LICENSE_RESPONSE_PROTO = new ProtoBufType("CheckLicenseResponse");
    /** 1 request specific properties, 2 check license request. */
    public static final ProtoBufType REQUEST_GROUP_PROTO = new ProtoBufType("RequestGroup");
    /** 1 response properties, 2 check license response, 3 prefetched bundles (repeated). */
    public static final ProtoBufType RESPONSE_GROUP_PROTO = new ProtoBufType("ResponseGroup");
    /** 1 request group, 2 response group. */
    public static final ProtoBufType PREFETCHED_BUNDLE_PROTO = new ProtoBufType("PrefetchedBundle");
    /** 1 request properties, 2 request groups (repeated). */
    public static final ProtoBufType REQUEST_PROTO = new ProtoBufType("Request");
    /** 1 response groups (repeated), in the order of the request groups. */
    public static final ProtoBufType RESPONSE_PROTO = new ProtoBufType("Response");

    static {
        REQUEST_GROUP_PROTO.addElement(1, REQUEST_SPECIFIC_PROPERTIES_PROTO)
                .addElement(2, CHECK_LICENSE_REQUEST_PROTO);
        RESPONSE_GROUP_PROTO.addElement(1, RESPONSE_PROPERTIES_PROTO)
                .addElement(2, CHECK_LICENSE_RESPONSE_PROTO)
                .addElement(3, PREFETCHED_BUNDLE_PROTO);
        PREFETCHED_BUNDLE_PROTO.addElement(1, REQUEST_GROUP_PROTO).addElement(2, RESPONSE_GROUP_PROTO);
        REQUEST_PROTO.addElement(1, REQUEST_PROPERTIES_PROTO).addElement(2, REQUEST_GROUP_PROTO);
        RESPONSE_PROTO.addElement(1, RESPONSE_GROUP_PROTO);
    }
}
