/*
 * Hands back each video URL unchanged, and getProxy makes a new instance per call.
 */
package unnamed;

import android.content.Context;

/**
 * 视频地址代理：没有边下边存的缓存服务，原地址直接播放
 */
public class VideoProxyManager {

    public static VideoProxyManager getProxy(Context context) {
        return new VideoProxyManager();
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
