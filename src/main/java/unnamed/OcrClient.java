/*
 * Starts the camera to photograph an ID or bank card into an app file, and when the result comes
 * back builds a JavaScript call that hands the photo's base64 to the page. takePhoto stores the
 * file, the callback name and the request code in static fields that onActivityResult reads later.
 * Because of this, only one capture can be pending at a time.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ralbetro.creator.R;
import com.ralbetro.creator.tool.AppUtils;

import java.io.File;

/**
 * 身份证/银行卡识别：没有识别引擎，拍下卡片照片，把照片的 base64 交给页面的 js 函数
 */
public abstract class OcrClient {
    /**
     * Written by the camera app through a FileProvider URI and reused per card kind; side front
     * gives idcard_front.jpg.
     */
    public static File photo;
    public static String jsFunction;
    public static int requestCode;

    public static void recognizeIdCard(Context context, String side, String jsFunction, int source) {
        takePhoto(context, "idcard_" + side, jsFunction, source);
    }

    public static void recognizeBankCard(Context context, String jsFunction, int source) {
        takePhoto(context, "bankcard", jsFunction, source);
    }

    /** source（网页 1、小程序 3）也是照片回到页面时的请求码 */
    public static void takePhoto(Context context, String name, String function, int source) {
        File dir = new File(context.getExternalFilesDir(null), "ckb/Img");
        dir.mkdirs();
        photo = new File(dir, name + ".jpg");
        // Removes any earlier photo of the same name before the new capture.
        photo.delete();
        jsFunction = function;
        requestCode = source;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getString(R.string.authorities), photo));
        // Lets the camera app write to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, source);
    }

    /** 卡片照片返回时交给页面的 js（没拍成则传空串）；不是卡片照片时为 null */
    public static String onActivityResult(int code, int resultCode) {
        // A null jsFunction means no capture is pending.
        if (jsFunction == null || code != requestCode) {
            return null;
        }
        String base64 = null;
        if (resultCode == Activity.RESULT_OK) {
            base64 = AppUtils.bitmapToBase64(BitmapFactory.decodeFile(photo.getPath()));
        }
        String js = jsFunction + "('" + (base64 == null ? "" : base64) + "')";
        // Cleared so the same result is not delivered twice.
        jsFunction = null;
        return js;
    }
}
