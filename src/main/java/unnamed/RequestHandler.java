/*
 * Callback contract for the request layer: reading and writing a cache, choosing the result type
 * for a callback, turning responses into results, and mapping failures to the exception to report.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Type;

import okhttp3.Response;

/**
 * 请求处理器：解析结果、处理失败与下载的各个环节
 */
public interface RequestHandler {
    Object readCache(HttpRequestBase task, Type type, long contentLength);

    void onDownloadStart(HttpRequestBase task, File cacheFolder);

    boolean writeCache(HttpRequestBase task, Response response, Object cacheObject);

    Type getType(Object callback);

    void onDownloadSuccess(HttpRequestBase task, Response response, File file);

    Exception requestFail(HttpRequestBase task, Exception e);

    Exception downloadFail(HttpRequestBase task, Exception e);

    Object requestSuccess(HttpRequestBase task, Response response, Type type);
}
