/*
 * Two roles. An instance watches the media store for new images and passes screenshot URIs to its
 * listener, and the helpers decode an image at reduced size or save a Bitmap as a JPEG in the
 * gallery. Call create, then setListener and start; stop on the same instance unregisters the
 * observer, which holds the activity. Change callbacks, and so the listener, run on the main
 * thread.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 截屏监听：start() 后，相册里新增的截屏图片交给监听器；saveBitmap 把图片存入相册
 */
public final class ImageHelper {
    private static final int MAX_SIDE = 1280;
    private final Activity activity;
    private ImageListener listener;
    private final ContentObserver observer;

    public interface ImageListener {
        void onImage(String uri);
    }

    private ImageHelper(Activity activity) {
        this.activity = activity;
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                String screenshot = findScreenshot(uri);
                if (screenshot != null && listener != null) {
                    listener.onImage(screenshot);
                }
            }
        };
    }

    public static ImageHelper create(Activity activity) {
        return new ImageHelper(activity);
    }

    public void setListener(ImageListener listener) {
        this.listener = listener;
    }

    public void start() {
        // notifyForDescendants is true, so changes to individual image URIs under the collection
        // are reported.
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void stop() {
        activity.getContentResolver().unregisterContentObserver(observer);
    }

    private String findScreenshot(Uri uri) {
        if (uri == null) {
            return null;
        }
        // Only the display name is queried, and any name containing "screenshot" in any letter
        // case counts, e.g. "Screenshot_1.png".
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && name.toLowerCase(Locale.ROOT).contains("screenshot")) {
                    return uri.toString();
                }
            }
        }
        return null;
    }

    /** 按不超过 1280 像素的边长解码图片 */
    public Bitmap decodeBitmap(Context context, String uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side fits: 4000x3000 goes 4000, 2000, 1000,
            // giving inSampleSize 4 and about 1000x750. If the first pass could not read the
            // image, both sizes are -1 and the size stays 1.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            // The stream is opened again because the first pass consumed it.
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveBitmap(Context context, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("no image");
        }
        ContentValues values = new ContentValues();
        // The name comes from the current milliseconds, so two saves in the same millisecond get
        // the same display name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("album not available");
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // Writes a JPEG at quality 90; try-with-resources closes the stream even if compress
            // returns false.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
