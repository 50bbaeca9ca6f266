/*
 * Shares one image to WeChat, built from base64 data, a web address or a local path. It shows a
 * toast when decoding, downloading or sending fails.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 微信图片分享：scene 0 为会话，1 为朋友圈
 */
public abstract class ShareHelper {

    public static void shareBase64Image(Context context, int scene, String base64) {
        Bitmap bitmap = BitmapDecoder.decodeBase64(base64);
        if (bitmap == null) {
            ToastUtil.show("图片数据有误");
            return;
        }
        share(context, scene, new WXImageObject(bitmap));
    }

    /** image 为网络地址或本地路径 */
    public static void shareImage(Context context, int scene, String image) {
        WXImageObject object = new WXImageObject();
        // Any address starting with http, including https, is downloaded; anything else is treated
        // as a file path.
        if (image.startsWith("http")) {
            // execute() blocks the calling thread until the whole body has been read into memory.
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(image).build()).execute()) {
                object.imageData = response.body().bytes();
            } catch (IOException e) {
                ToastUtil.show("图片下载失败");
                return;
            }
        } else {
            object.setImagePath(image);
        }
        share(context, scene, object);
    }

    private static void share(Context context, int scene, WXImageObject object) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The timestamp keeps transaction ids distinct between shares made in different
        // milliseconds.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = new WXMediaMessage(object);
        // Only 1 selects the timeline; every other value, not just 0, goes to a chat.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        if (!SystemUtils.sendToWechat(context, req)) {
            ToastUtil.show("请先安装微信");
        }
    }
}
