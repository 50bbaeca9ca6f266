/*
 * Base for requests. setUrl resolves the address, newCall builds a body-less request with the
 * subclass's method, and request sends it with up to getRetryCount retries. On success, the
 * handler's requestSuccess converts the response using the type it reads from the callback, and
 * the result is delivered on the main thread. After the last failure, requestFail may replace the
 * error before onFail.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求基类：相对地址拼在服务器地址后；失败按配置的次数与间隔重试，
 * 结果经 RequestHandler 处理后在主线程回调
 */
public abstract class HttpRequestBase {
    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final RequestConfig config;
    private String url;

    public HttpRequestBase(RequestConfig config) {
        this.config = config;
    }

    public abstract String getMethod();

    public HttpRequestBase api(RequestApi api) {
        setUrl(api.getApi());
        return this;
    }

    public String getUrl() {
        return url;
    }

    protected void setUrl(String api) {
        // Values starting with "http" (which includes "https") are kept; others are appended to
        // the server host, so "/api/x" becomes host + "/api/x".
        url = api.startsWith("http") ? api : config.getServer().getHost() + api;
    }

    protected Call newCall() {
        // A null body is valid in OkHttp only for methods that take none, such as GET.
        return config.getClient().newCall(new Request.Builder().url(url).method(getMethod(), null).build());
    }

    public void request(HttpCallback callback) {
        // With a retry count of 2, a request that keeps failing is sent three times before onFail.
        send(callback, config.getRetryCount());
    }

    private void send(final HttpCallback callback, final int retriesLeft) {
        newCall().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, retriesLeft, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                    fail(callback, retriesLeft, new IOException("HTTP " + response.code()));
                    return;
                }
                RequestHandler handler = config.getHandler();
                final Object result = handler.requestSuccess(HttpRequestBase.this, response, handler.getType(callback));
                // The response is closed only after requestSuccess has read it.
                response.close();
                mainHandler.post(() -> callback.onSucceed(result));
            }
        });
    }

    private void fail(final HttpCallback callback, final int retriesLeft, Exception e) {
        if (retriesLeft > 0) {
            mainHandler.postDelayed(() -> send(callback, retriesLeft - 1), config.getRetryTime());
        } else {
            final Exception error = config.getHandler().requestFail(this, e);
            mainHandler.post(() -> callback.onFail(error));
        }
    }
}
