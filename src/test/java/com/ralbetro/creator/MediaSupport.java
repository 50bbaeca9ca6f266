package com.ralbetro.creator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;
import com.lxj.xpopup.impl.ConfirmPopupView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the scanner, camera and gallery hand back in the scan/photo tests. */
public final class MediaSupport {
    private MediaSupport() {
    }

    /** A QR code of the text, as PNG bytes (zxing's writer). */
    public static byte[] qrPng(String text) throws Exception {
        // The matrix is asked for at the bitmap's own 200 × 200 size, so every (x, y) in the loops
        // below lies inside both.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Opaque black for set modules and opaque white otherwise; the alpha byte is ff,
                // so the PNG has no transparent pixels.
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static String qrBase64(String text) throws Exception {
        // A data URI, as a page would pass it. NO_WRAP keeps line breaks out of the base64 part.
        return "data:image/png;base64," + Base64.encodeToString(qrPng(text), Base64.NO_WRAP);
    }

    /** What a camera app does: writes a full-quality JPEG photo where it was asked to. */
    public static File photo(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++) {
            // One pixel per column, on a diagonal. The colour stays below 0x1000000 (119 ×
            // 0x020304 = 0xEF66DC), so it never reaches the opaque alpha byte.
            bitmap.setPixel(x, x % 80, 0xff000000 | x * 0x020304);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** PictureSelector's answer for the picked files. */
    public static android.content.Intent picked(File... files) {
        ArrayList<LocalMedia> list = new ArrayList<>();
        for (File file : files) {
            LocalMedia media = new LocalMedia();
            media.setRealPath(file.getPath());
            media.setFileName(file.getName());
            list.add(media);
        }
        return PictureSelector.putIntentResult(list);
    }

    /** PictureSelector ignores a second open within 600 ms of its clock, which a test's clock may still be in. */
    public static void galleryReady() throws Exception {
        Field last = DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Half of Long.MIN_VALUE. Any real clock value minus it stays in range and far over 600
        // ms, whereas Long.MIN_VALUE itself would overflow.
        last.setLong(null, Long.MIN_VALUE / 2);
    }

    /** FileProvider keeps its roots per process; each test has other app folders. */
    public static void freshFileProvider() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache is static, so without clearing it a provider would keep the paths of an
        // earlier test's folders.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the confirm button of the confirm popup over the activity. */
    public static void confirm(Activity activity) {
        // Idling first attaches a popup that was only posted. Idling after runs what the click
        // posts.
        idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ConfirmPopupView) {
                ((ConfirmPopupView) decor.getChildAt(i)).tv_confirm.performClick();
            }
        }
        idle();
    }

    /**
     * Depth-first. Only WebViews that are shown (attached, with every ancestor visible) are added.
     * Appends to found and returns it.
     */
    public static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView && view.isShown()) {
            found.add((WebView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
