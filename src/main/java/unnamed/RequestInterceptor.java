/*
 * Hook to inspect or replace a response; the default returns it unchanged.
 */
package unnamed;

import okhttp3.Response;

/**
 * 响应拦截器：默认原样返回响应
 */
public interface RequestInterceptor {
    default Response interceptResponse(HttpRequestBase request, Response response) {
        return response;
    }
}
