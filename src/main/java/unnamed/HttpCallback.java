/*
 * Receives the converted result, or the final error once retries are used up.
 */
package unnamed;

/**
 * 请求结果回调（主线程）
 */
public interface HttpCallback {
    void onSucceed(Object result);

    void onFail(Exception e);
}
