/*
 * Stand-in for the outside ProtoBufType class that the project imports: a message type, naming the
 * message type of each field that holds a nested message. Other fields need no declaration: their
 * value is read in the form its getter asks for.
 */
package com.google.common.io.protocol;

import java.util.HashMap;

public class ProtoBufType {
    private final String mName;
    private final HashMap<Integer, ProtoBufType> mMessageFields = new HashMap<Integer, ProtoBufType>();

    public ProtoBufType(String name) {
        mName = name;
    }

    /**
     * Declares that field tag holds messages of the given type. Returns this type for chaining.
     */
    public ProtoBufType addElement(int tag, ProtoBufType messageType) {
        mMessageFields.put(tag, messageType);
        return this;
    }

    ProtoBufType getMessageType(int tag) {
        return mMessageFields.get(tag);
    }

    @Override
    public String toString() {
        return mName;
    }
}
