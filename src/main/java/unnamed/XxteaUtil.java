/*
 * Encrypts bytes with the XXTEA-style block transform named in the class comment. encrypt pads the
 * input and packs it into little-endian 32-bit words with bytesToInts. transform mixes the words
 * in place under a 4-word key, and intsToBytes turns the result back into bytes.
 */
package unnamed;

/**
 * Xxtea加密工具类
 */
public abstract class XxteaUtil {

    // 填充块长度，单位字节
    public static  int blockSize = 4;

    // 加密
    public static byte[] encrypt(byte[] data, byte[] key) {
        // Empty input is returned as the same array, unencrypted.
        if (data.length == 0) {
            return data;
        }
        // 块数（XXTEA至少需两块）
        int blockCount = Math.max((data.length / blockSize) + 1, 2);
        // 填充长度
        int padLength = blockCount * blockSize - data.length;
        // 数组长度
        int paddedLength = blockCount * blockSize;
        // 创建新数组
        byte[] newData = new byte[paddedLength];
        // 复制原始数组
        System.arraycopy(data, 0, newData, 0, data.length);
        // 填充数组
        for (int i = data.length; i < paddedLength; i++) {
            // Every pad byte holds the pad length. Example: 5 bytes gives max(5/4+1, 2) = 2
            // blocks, or 8 bytes, with 3 pad bytes of value 3. 8 bytes gives 3 blocks and 4 pad
            // bytes, so there is always at least one pad byte.
            newData[i] = (byte) padLength;
        }
        int[] dataInt = bytesToInts(newData);
        // The key goes through the same little-endian packing, so a 16-byte key becomes 4 words.
        int[] keyInt = bytesToInts(key);
        return intsToBytes(transform(dataInt, keyInt));
    }

    // Int[]转Byte[]
    public static byte[] intsToBytes(int[] v) {
        byte[] bytes = new byte[v.length << 2];
        for (int i = 0; i < bytes.length; i++) {
            // Little-endian: byte i takes bits 8*(i%4) and up of word i/4. The output length is
            // always a multiple of 4.
            bytes[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3) & 0xFF);
        }
        return bytes;
    }

    // Byte[]转Int[]
    public static int[] bytesToInts(byte[] bytes) {
        int[] ints = new int[(bytes.length + 3) >>> 2];
        for (int i = 0; i < bytes.length; i++) {
            // A final partial word keeps zeros in its unused high bytes.
            ints[i >>> 2] |= (int) (bytes[i] & 0xFF) << ((i & 3) << 3);
        }
        return ints;
    }

    // 算法主体
    public static int[] transform(int[] v, int[] k) {
        // block 实际操作长度
        int n = v.length - 1;
        // Arrays of one word or fewer come back unchanged.
        if(n <= 0)
            return v;
        // Shorter keys are zero-extended to 4 words. Longer ones are cut, because p&3^e only ever
        // indexes 0 to 3.
        if(k.length < 4) {
            int[] key = new int[4];
            System.arraycopy(k, 0, key, 0, k.length);
            k = key;
        }
        int z = v[n];
        int y;
        int sum = 0;
        // 加密算法轮次
        int q = 6 + 52 / (n + 1);
        int delta = 0x9e3779b9;

        while(q-- > 0){
            sum = sum + delta;
            int e = sum >>> 2 & 3;
            int p;
            for(p=0; p<n; p++){
                y = v[p+1];
                // Mutates v in place using int overflow arithmetic, so the caller's array holds
                // the result.
                z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (z ^ k[p & 3 ^ e]);
            }
            y = v[0];
            // After the loop p equals n, and the last word is mixed with v[0] as its neighbour,
            // which closes the cycle.
            z = v[n] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (z ^ k[p & 3 ^ e]);
        }
        return v;
    }
}
