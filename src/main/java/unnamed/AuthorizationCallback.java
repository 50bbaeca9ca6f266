/*
 * One no-argument method for each outcome.
 */
package unnamed;

/**
 * 用户信息授权弹窗的结果
 */
public interface AuthorizationCallback {
    void onSuccess();

    void onFailure();
}
