/*
 * Holds the shared HTTP settings. Build one with with(client), chain the setters, then call
 * install() to make it the instance that getInstance returns. Until install runs, getInstance
 * returns null, and a later install replaces the earlier instance.
 */
package unnamed;

import okhttp3.OkHttpClient;

/**
 * 全局网络请求配置，install() 后由 HttpClient 使用
 */
public final class RequestConfig {
    private static RequestConfig instance;
    private final OkHttpClient client;
    private ServerConfig server;
    private RequestHandler handler;
    /**
     * Both retry values default to 0 when no setter is called.
     */
    private int retryCount;
    private long retryTime;

    private RequestConfig(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Each call makes a new config that is not installed.
     */
    public static RequestConfig with(OkHttpClient client) {
        return new RequestConfig(client);
    }

    public static RequestConfig getInstance() {
        return instance;
    }

    public RequestConfig setServer(ServerConfig server) {
        this.server = server;
        return this;
    }

    public RequestConfig setHandler(RequestHandler handler) {
        this.handler = handler;
        return this;
    }

    public RequestConfig setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public RequestConfig setRetryTime(long retryTime) {
        this.retryTime = retryTime;
        return this;
    }

    public void install() {
        instance = this;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public ServerConfig getServer() {
        return server;
    }

    public RequestHandler getHandler() {
        return handler;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getRetryTime() {
        return retryTime;
    }
}
