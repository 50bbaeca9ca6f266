/*
 * Saves Base64 data from a page. Data that decodes as an image goes to the gallery through
 * ImageHelper. Anything else is written as raw bytes to a new MediaStore Downloads entry named
 * file_ plus the current milliseconds. A toast reports success or failure.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 保存页面传来的 Base64 数据：图片存入相册，其他文件存入下载目录
 */
public abstract class FileSaver {

    public static void saveFile(Activity activity, String base64Data) {
        try {
            Bitmap bitmap = BitmapDecoder.decodeBase64(base64Data);
            if (bitmap != null) {
                ImageHelper.saveBitmap(activity, bitmap);
            } else {
                byte[] bytes = Base64.decode(base64Data.substring(base64Data.indexOf(',') + 1), Base64.DEFAULT);
                ContentValues values = new ContentValues();
                // MediaStore.Downloads exists only from API 29.
                values.put(MediaStore.Downloads.DISPLAY_NAME, "file_" + System.currentTimeMillis());
                Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("downloads not available");
                }
                try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                    out.write(bytes);
                }
            }
            ToastUtil.show("保存成功");
        } catch (IOException | IllegalArgumentException e) {
            ToastUtil.show("保存失败");
        }
    }
}
