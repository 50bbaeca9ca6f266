/*
 * Base for server configuration calls. send signs the JSON parameters, URL-encodes the result into
 * a single "value" query parameter, issues a GET on a shared OkHttp client and posts the outcome
 * to the main thread through Reply. Every failure reports state code "0" with empty strings, so
 * callers check the code instead of catching exceptions: a signing error, a network error, a
 * non-2xx status, or a body that cannot be read or is not JSON. Subclasses build parameters with
 * params and supply a path that is appended to serverUrl.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralbetro.creator.tool.Function;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台配置请求：GET 服务器地址 + 路径 + ?value=签名参数；
 * 应答 {StateCode, RequestType, msg, data} 在主线程交回，失败时 StateCode 为 "0"
 */
abstract class ConfigRequest {
    /**
     * One client serves all requests, so OkHttp can pool connections and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final Context context;
    protected final String serverUrl;

    interface Reply {
        void onReply(String stateCode, String requestType, String msg, String data);
    }

    ConfigRequest(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;
    }

    protected void send(String path, JSONObject params, String needSign, final Reply reply) {
        String url;
        try {
            String value = Function.buildSignedParamsWithKey(params.toString(), needSign, context);
            // serverUrl and path are joined with no separator, so serverUrl must end with the
            // slash itself.
            url = serverUrl + path + "?value=" + URLEncoder.encode(value, "utf-8");
        } catch (JSONException | IOException e) {
            deliver(reply, "0", "", "", "");
            return;
        }
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(reply, "0", "", "", "");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // string() reads the whole body into memory; the finally block closes the
                    // response on every path.
                    JSONObject object = new JSONObject(response.body().string());
                    deliver(reply, Function.getJsonString(object, "StateCode"), Function.getJsonString(object, "RequestType"),
                            Function.getJsonString(object, "msg"), Function.getJsonString(object, "data"));
                } catch (JSONException | IOException e) {
                    deliver(reply, "0", "", "", "");
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliver(final Reply reply, final String code, final String type, final String msg, final String data) {
        // Posting keeps every reply on the main thread, whether it comes from an OkHttp thread or
        // from the caller's own thread.
        mainHandler.post(() -> reply.onReply(code, type, msg, data));
    }

    protected static JSONObject params(String... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            // Arguments are read as key, value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException at the last key, e.g. ("a","1","b") fails at i=2.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
