/*
 * Turns bytes into uppercase hex, two characters per byte; the 0xff mask makes byte -1 print as
 * FF.
 */
package unnamed;

/**
 * 字节数组转十六进制字符串（大写）
 */
public abstract class ByteEncoder {
    public static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
