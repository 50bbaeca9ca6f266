/*
 * Supplies Glide with the orientation read from an image's EXIF data through ExifInterface, while
 * both getType overloads always answer UNKNOWN, so this parser never identifies a format. The
 * ByteBuffer overload wraps the buffer as a stream and hands it to the InputStream overload, so
 * both share one tag lookup.
 */
package unnamed;

import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ExifOrientationParser implements ImageHeaderParser {

    @Override
    public ImageHeaderParser.ImageType getType(InputStream is) {
        return ImageType.UNKNOWN;
    }

    @Override
    public ImageHeaderParser.ImageType getType(ByteBuffer byteBuffer) {
        return ImageType.UNKNOWN;
    }

    @Override
    public int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException {
        ExifInterface exifReader = new ExifInterface(is);
        int orientation = exifReader.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
        // A missing tag yields ORIENTATION_NORMAL through the default; only an explicit undefined
        // value becomes Glide's unknown marker, and any other value, such as 6, passes through
        // unchanged.
        return orientation == ExifInterface.ORIENTATION_UNDEFINED ? ImageHeaderParser.UNKNOWN_ORIENTATION : orientation;
    }

    @Override
    public int getOrientation(ByteBuffer byteBuffer, ArrayPool byteArrayPool) throws IOException {
        InputStream is = ByteBufferUtil.toStream(byteBuffer);
        return this.getOrientation(is, byteArrayPool);
    }
}
