// Stand-in for Tencent TAF JCE's JceOutputStream: each field is a type byte, a tag byte and its value.
package com.qq.taf.jce;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class JceOutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void write(long value, int tag) {
        head(0, tag);
        number(value, 8);
    }

    public void write(byte value, int tag) {
        head(1, tag);
        out.write(value);
    }

    public void write(boolean value, int tag) {
        write((byte) (value ? 1 : 0), tag);
    }

    public void write(String value, int tag) {
        head(2, tag);
        string(value);
    }

    public void write(Map<String, String> value, int tag) {
        head(3, tag);
        number(value.size(), 4);
        for (Map.Entry<String, String> e : value.entrySet()) {
            string(e.getKey());
            string(e.getValue());
        }
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    /**
     * Type and tag take a byte each here, and numbers always take full width, unlike JCE, which
     * packs both into one head byte and writes numbers in the fewest bytes.
     */
    private void head(int type, int tag) {
        out.write(type);
        out.write(tag);
    }

    private void number(long value, int size) {
        for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
            out.write((int) (value >>> shift));
        }
    }

    private void string(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        number(bytes.length, 4);
        out.write(bytes, 0, bytes.length);
    }
}
