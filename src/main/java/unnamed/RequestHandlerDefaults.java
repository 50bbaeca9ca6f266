/*
 * Static fallbacks that an implementation of RequestHandler can delegate to. They read and write
 * no cache, use String as the result type and return failures unchanged.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Type;

import okhttp3.Response;

/**
 * RequestHandler 的默认处理
 */
public abstract class RequestHandlerDefaults {
    public static Object readCache(RequestHandler handler, HttpRequestBase task, Type type, long contentLength) {
        // Null means no cached value is available.
        return null;
    }

    public static void onDownloadStart(RequestHandler handler, HttpRequestBase task, File file) {
        // Creates the parent folder of the download target; the parameter is the target file
        // itself, not a folder.
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    public static boolean writeCache(RequestHandler handler, HttpRequestBase task, Response response, Object cacheObject) {
        return false;
    }

    public static Type getType(RequestHandler handler, Object callback) {
        return String.class;
    }

    public static void onDownloadSuccess(RequestHandler handler, HttpRequestBase task, Response response, File file) {
    }

    public static Exception requestFail(RequestHandler handler, HttpRequestBase task, Exception e) {
        return e;
    }
}
