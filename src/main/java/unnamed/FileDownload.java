/*
 * Downloads one response into a file. The fluent setters configure the method, target file, URL,
 * response interceptor and listener, and start then enqueues the call once, with no retry. On a
 * 2xx response the handler's onDownloadStart runs, the interceptor may replace the response, its
 * body is streamed to the file, onDownloadSuccess runs and onComplete is posted to the main
 * thread. Any IOException, including one raised for a non-2xx status, passes through the handler's
 * downloadFail before onError.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载：把响应写入指定文件，进度与结果在主线程回调
 */
public final class FileDownload extends HttpRequestBase {
    private HttpMethod method = HttpMethod.GET;
    private File file;
    /**
     * An empty anonymous subclass, so interceptResponse behaves as RequestInterceptor defines it.
     */
    private RequestInterceptor interceptor = new RequestInterceptor() {
    };
    private DownloadListener listener;

    public FileDownload(RequestConfig config) {
        super(config);
    }

    @Override
    public String getMethod() {
        return method.toString();
    }

    public FileDownload method(HttpMethod method) {
        this.method = method;
        return this;
    }

    public FileDownload file(File file) {
        this.file = file;
        return this;
    }

    public FileDownload url(String url) {
        setUrl(url);
        return this;
    }

    public FileDownload interceptor(RequestInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public FileDownload listener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * file and listener must be set before start, because they are used on the OkHttp thread
     * without checks.
     */
    public void start() {
        newCall().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                error(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    config.getHandler().onDownloadStart(FileDownload.this, file);
                    Response intercepted = interceptor.interceptResponse(FileDownload.this, response);
                    write(intercepted.body());
                    config.getHandler().onDownloadSuccess(FileDownload.this, intercepted, file);
                    mainHandler.post(() -> listener.onComplete(file));
                } catch (IOException e) {
                    error(e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void write(ResponseBody body) throws IOException {
        long total = body.contentLength();
        long done = 0;
        int last = -1;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // The percent stays 0 while the length is unknown (contentLength -1); 4096 of 8192
                // bytes gives 50.
                final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                // Posts only when the percent changes, which means at most 101 progress calls for
                // a known length.
                if (progress != last) {
                    last = progress;
                    mainHandler.post(() -> listener.onProgress(file, progress));
                }
            }
        }
    }

    private void error(Exception e) {
        final Exception error = config.getHandler().downloadFail(this, e);
        mainHandler.post(() -> listener.onError(file, error));
    }
}
