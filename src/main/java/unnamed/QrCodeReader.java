/*
 * Decodes the first barcode ZXing finds in a bitmap or image file and returns its text. It returns
 * an empty string for a null bitmap or when no code is found.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * 识别图片中的二维码/条形码，返回其文本；识别不到返回 ""
 */
public abstract class QrCodeReader {

    public static String read(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: a 4000 by 3000 image needs 12 million ints, which is 48 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // HybridBinarizer turns luminance into black and white before MultiFormatReader tries
            // its formats.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (NotFoundException e) {
            return "";
        }
    }

    public static String readFile(String imagePath) {
        return read(BitmapFactory.decodeFile(imagePath));
    }
}
