/*
 * Three outcomes of a package check: downloaded, failed or already current.
 */
package unnamed;

/**
 * 小程序包检查/下载的结果
 */
public interface DownloadCallback {
    void onSuccess();

    void onFail();

    void onUpToDate();
}
