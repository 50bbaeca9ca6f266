/*
 * Front end for page downloads. downloadFiles hands a JSON list to DownLoadService, and
 * getProgress reports percentages from the shared AppState.downloadProgress object.
 * getFinishedPaths lists the files under Web/downloadFiles, while cancelDownload and
 * deleteDownload stop tasks and remove files. getProgress only updates URLs that already have an
 * entry, and cancelDownload removes the entry, so cancelled URLs drop out of later polls. Keys may
 * be a download URL or a path relative to the download root.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.service.DownLoadService;
import com.ralbetro.creator.tool.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面文件下载：交给 DownLoadService（Aria）下载到 Web/downloadFiles，进度按下载地址记录
 */
public abstract class DownloadManager {

    /** downloadList: ["{\"downloadUrl\":..,\"path\":..}", ...] */
    public static void downloadFiles(Context context, String downloadList) {
        Intent intent = new Intent(context, DownLoadService.class);
        // The list travels unparsed as the single string extra "obj".
        intent.putExtra("obj", downloadList);
        context.startService(intent);
    }

    /** {下载地址: 百分比} */
    public static String getProgress() {
        JSONObject progress = MainApplication.AppState.downloadProgress;
        // When Aria has no instance, the stored values are returned unchanged without querying any
        // tasks.
        if (AriaManager.getInstance() != null) {
            try {
                List<DownloadEntity> running = Aria.download(DownloadManager.class).getDRunningTask();
                if (running != null) {
                    for (DownloadEntity task : running) {
                        // A task being cancelled may still run for a moment; its entry stays removed.
                        if (progress.has(task.getUrl())) {
                            // A running task overwrites its entry with its current percent, e.g.
                            // "42".
                            progress.put(task.getUrl(), String.valueOf(task.getPercent()));
                        }
                    }
                }
                List<DownloadEntity> tasks = Aria.download(DownloadManager.class).getTaskList();
                if (tasks != null) {
                    for (DownloadEntity task : tasks) {
                        // Finished tasks are set to "100" here, because the loop above reads only
                        // running tasks.
                        if (task.isComplete() && progress.has(task.getUrl())) {
                            progress.put(task.getUrl(), "100");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return progress.toString();
    }

    /** [{"Path":相对 Web/downloadFiles 的路径,"Time":秒}] */
    public static String getFinishedPaths(Context context) {
        return AppUtils.listFilesJson(context, downloadRoot(context));
    }

    /** key: 下载地址或相对路径；取消任务并删除未完成的文件 */
    public static void cancelDownload(Context context, String key) {
        List<DownloadEntity> tasks = Aria.download(context).getTaskList();
        if (tasks != null) {
            for (DownloadEntity task : tasks) {
                // A task matches by URL or by a file path equal to root/key; key "a/b.pdf" matches
                // a task saving to <external files>/Web/downloadFiles/a/b.pdf.
                if (key.equals(task.getUrl()) || new File(downloadRoot(context), key).getPath().equals(task.getFilePath())) {
                    Aria.download(context).load(task.getId()).ignoreCheckPermissions().cancel(true);
                    // Removing the entry stops getProgress from reporting this URL again.
                    MainApplication.AppState.downloadProgress.remove(task.getUrl());
                }
            }
        }
    }

    /** 取消同名任务并删除已下载的文件 */
    public static void deleteDownload(Context context, String key) {
        cancelDownload(context, key);
        File root = downloadRoot(context);
        File file = new File(root, key);
        try {
            // Deletes only when the canonical path lies strictly inside the root, so keys such as
            // "../x" or the root itself are left alone; a missing file just makes delete return
            // false.
            if (file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File downloadRoot(Context context) {
        return new File(context.getExternalFilesDir(null), "Web/downloadFiles");
    }
}
