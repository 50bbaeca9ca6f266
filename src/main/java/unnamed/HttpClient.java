/*
 * Creates GET requests and file downloads that share the installed RequestConfig instance.
 */
package unnamed;

import android.content.Context;

/**
 * 网络请求入口，使用 RequestConfig.install() 安装的全局配置
 */
public abstract class HttpClient {
    public static GetRequest get(Context context) {
        return new GetRequest(RequestConfig.getInstance());
    }

    public static FileDownload download(Context context) {
        return new FileDownload(RequestConfig.getInstance());
    }
}
