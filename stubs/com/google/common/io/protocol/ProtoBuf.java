/*
 * Stand-in for the outside ProtoBuf class that the project imports: a message in the protocol
 * buffers wire format, coded by protobuf-java's CodedInputStream and CodedOutputStream.
 * Parsed fields are kept as read (a Long for a varint or fixed value, a byte[] for a
 * length-delimited one) and converted by the getter; a nested message is parsed on first access
 * with the type that its ProtoBufType declares.
 */
package com.google.common.io.protocol;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps each field's values in a TreeMap by tag number, so toByteArray writes fields in ascending
 * tag order, with repeated values in the order they were added. Setters drop the old values before
 * adding the new one, while addProtoBuf and parse append. Parsing into a message that already
 * holds fields therefore merges the new values with the old ones rather than replacing them.
 */
public class ProtoBuf {
    private final ProtoBufType mType;
    private final TreeMap<Integer, List<Object>> mFields = new TreeMap<Integer, List<Object>>();

    public ProtoBuf(ProtoBufType type) {
        mType = type;
    }

    public ProtoBufType getType() {
        return mType;
    }

    public boolean has(int tag) {
        return getCount(tag) > 0;
    }

    public int getCount(int tag) {
        List<Object> values = mFields.get(tag);
        return values == null ? 0 : values.size();
    }

    private Object get(int tag, int index) {
        List<Object> values = mFields.get(tag);
        return values == null || index >= values.size() ? null : values.get(index);
    }

    public long getLong(int tag) {
        Object value = get(tag, 0);
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        return value == null ? 0 : ((Number) value).longValue();
    }

    public int getInt(int tag) {
        return (int) getLong(tag);
    }

    public boolean getBool(int tag) {
        return getLong(tag) != 0;
    }

    public String getString(int tag) {
        Object value = get(tag, 0);
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8)
                : (String) value;
    }

    public byte[] getBytes(int tag) {
        Object value = get(tag, 0);
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof ProtoBuf) {
            return ((ProtoBuf) value).toByteArray();
        }
        return (byte[]) value;
    }

    public ProtoBuf getProtoBuf(int tag) {
        return getProtoBuf(tag, 0);
    }

    /**
     * Returns the index-th message of a repeated field, or null when there is none.
     */
    public ProtoBuf getProtoBuf(int tag, int index) {
        Object value = get(tag, index);
        if (value instanceof byte[]) {
            ProtoBuf message = new ProtoBuf(mType.getMessageType(tag));
            try {
                message.parse((byte[]) value);
            } catch (IOException e) {
                throw new IllegalArgumentException("Bad message in field " + tag, e);
            }
            mFields.get(tag).set(index, message);
            return message;
        }
        return (ProtoBuf) value;
    }

    /**
     * Each setter replaces the field's values; a null value clears the field.
     */
    private void set(int tag, Object value) {
        mFields.remove(tag);
        if (value != null) {
            add(tag, value);
        }
    }

    private void add(int tag, Object value) {
        List<Object> values = mFields.get(tag);
        if (values == null) {
            values = new ArrayList<Object>();
            mFields.put(tag, values);
        }
        values.add(value);
    }

    public void setInt(int tag, int value) {
        set(tag, (long) value);
    }

    public void setLong(int tag, long value) {
        set(tag, value);
    }

    public void setBool(int tag, boolean value) {
        set(tag, value);
    }

    public void setString(int tag, String value) {
        set(tag, value);
    }

    public void setBytes(int tag, byte[] value) {
        set(tag, value);
    }

    public void setProtoBuf(int tag, ProtoBuf value) {
        set(tag, value);
    }

    public void addProtoBuf(int tag, ProtoBuf value) {
        add(tag, value);
    }

    public ProtoBuf parse(byte[] data) throws IOException {
        return parse(CodedInputStream.newInstance(data));
    }

    public ProtoBuf parse(InputStream in) throws IOException {
        return parse(CodedInputStream.newInstance(in));
    }

    private ProtoBuf parse(CodedInputStream in) throws IOException {
        int wireTag;
        while ((wireTag = in.readTag()) != 0) {
            int tag = WireFormat.getTagFieldNumber(wireTag);
            switch (WireFormat.getTagWireType(wireTag)) {
                case WireFormat.WIRETYPE_VARINT:
                    add(tag, in.readInt64());
                    break;
                case WireFormat.WIRETYPE_FIXED64:
                    add(tag, in.readFixed64());
                    break;
                case WireFormat.WIRETYPE_FIXED32:
                    add(tag, (long) in.readFixed32());
                    break;
                case WireFormat.WIRETYPE_LENGTH_DELIMITED:
                    add(tag, in.readByteArray());
                    break;
                default:
                    in.skipField(wireTag);
                    break;
            }
        }
        return this;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            for (Map.Entry<Integer, List<Object>> field : mFields.entrySet()) {
                for (Object value : field.getValue()) {
                    int tag = field.getKey();
                    if (value instanceof Boolean) {
                        out.writeBool(tag, (Boolean) value);
                    } else if (value instanceof Long) {
                        out.writeInt64(tag, (Long) value);
                    } else if (value instanceof String) {
                        out.writeString(tag, (String) value);
                    } else if (value instanceof ProtoBuf) {
                        out.writeByteArray(tag, ((ProtoBuf) value).toByteArray());
                    } else {
                        out.writeByteArray(tag, (byte[]) value);
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public String toString() {
        return mType + mFields.keySet().toString();
    }
}
