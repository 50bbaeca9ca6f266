/*
 * Reports percent progress, then completion or an error, each with its file.
 */
package unnamed;

import java.io.File;

/**
 * 下载进度与结果回调（主线程）
 */
public interface DownloadListener {
    void onComplete(File file);

    void onError(File file, Exception e);

    void onProgress(File file, int progress);
}
