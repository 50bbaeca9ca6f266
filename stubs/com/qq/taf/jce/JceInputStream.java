// Stand-in for Tencent TAF JCE's JceInputStream: reads the fields JceOutputStream wrote, by tag.
package com.qq.taf.jce;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class JceInputStream {
    private final ByteBuffer in;
    private final Map<Integer, Object> fields = new HashMap<>();

    /**
     * Reads only this stub's layout of a type byte, a tag byte and fixed-width values, not the JCE
     * wire format, which packs tag and type into one head byte.
     */
    public JceInputStream(byte[] data) {
        in = ByteBuffer.wrap(data);
        while (in.hasRemaining()) {
            int type = in.get();
            int tag = in.get();
            fields.put(tag, value(type));
        }
    }

    public long read(long value, int tag, boolean required) {
        Object field = field(tag, required);
        return field == null ? value : (Long) field;
    }

    public byte read(byte value, int tag, boolean required) {
        Object field = field(tag, required);
        return field == null ? value : (Byte) field;
    }

    public boolean read(boolean value, int tag, boolean required) {
        return read((byte) (value ? 1 : 0), tag, required) != 0;
    }

    public String readString(int tag, boolean required) {
        return (String) field(tag, required);
    }

    // The sample only names the type; an absent field reads as null.
    public Object read(Object sample, int tag, boolean required) {
        return field(tag, required);
    }

    /**
     * A missing required field throws IllegalStateException here, whereas JCE throws its own
     * decode exception.
     */
    private Object field(int tag, boolean required) {
        Object field = fields.get(tag);
        if (field == null && required) {
            throw new IllegalStateException("required field " + tag + " missing");
        }
        return field;
    }

    private Object value(int type) {
        if (type == 0) {
            return in.getLong();
        }
        if (type == 1) {
            return in.get();
        }
        if (type == 2) {
            return string();
        }
        Map<String, String> map = new HashMap<>();
        for (int n = in.getInt(); n > 0; n--) {
            map.put(string(), string());
        }
        return map;
    }

    private String string() {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
