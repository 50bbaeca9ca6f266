/*
 * Decodes a Base64 image string into a Bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Base64 图片（可带 data:image/...;base64, 前缀）解码为 Bitmap，失败返回 null
 */
public abstract class BitmapDecoder {
    public static Bitmap decodeBase64(String base64) {
        try {
            // Only the text after the first comma is decoded, and text with no comma is decoded
            // whole because indexOf returns -1. Bytes that are not an image give null from
            // BitmapFactory.
            byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
