/*
 * Downloads a list of files into Web/downloadFiles under the app's external files directory using
 * Aria. Each start command stops all running tasks, resets the shared
 * MainApplication.AppState.downloadProgress map and walks the JSON array in the "obj" extra, whose
 * items give a downloadUrl and a path. A file that already exists is recorded as 100. Any other
 * file is recorded as "0", and an Aria task with the same file path is resumed or a new one is
 * created. onBind returns null, so binding hands out no binder.
 */
package com.ralbetro.creator.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.arialyy.aria.core.download.DownloadEntity;
import com.ralbetro.creator.main.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.target.HttpNormalTarget;

public class DownLoadService extends Service {
    public DownloadBinder binder = new DownloadBinder();
    public class DownloadBinder extends Binder{

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends this service's Aria registration when the service goes away.
        Aria.download(this).unRegister();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process died brings no intent, so no list to download.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Stopping every task first means only the entries of this list are resumed or created
        // again.
        Aria.download(this).stopAllTask();
        // A fresh object replaces the shared map, so URLs from earlier lists no longer appear in
        // it.
        MainApplication.AppState.downloadProgress = new JSONObject();
        String taskListJson = intent.getExtras().getString("obj");
        try {

            JSONArray taskArray = new JSONArray(taskListJson);
            for (int i = 0; i < taskArray.length(); ++i) {
                // Each item is read as text and parsed as an object; a missing downloadUrl or path
                // key throws JSONException.
                JSONObject taskItem = new JSONObject(taskArray.getString(i));
                String downloadUrl = taskItem.getString("downloadUrl");
                String path = taskItem.getString("path");
                File downloadRoot = new File(getExternalFilesDir(null).getPath(), "Web/downloadFiles");
                // For example, a path of "../a.txt" resolves to Web/a.txt, which is outside the
                // root, so the entry is skipped and gets no progress entry.
                if (!isWithin(downloadRoot, new File(downloadRoot, path))) {
                    continue;
                }
                // The parent directory is created first; for example, path "img/a.png" creates
                // Web/downloadFiles/img.
                File targetDir = new File(getExternalFilesDir(null).getPath(), "Web/downloadFiles/"+ path).getParentFile();
                if(!targetDir.exists()){
                    targetDir.mkdirs();
                }
                String direct_path =getExternalFilesDir(null).getPath()+"/Web/downloadFiles/"+path; // 下载路径
                File targetFile = new File(direct_path);
                // An existing file counts as finished whatever its size.
                if(targetFile.exists()){
                    try {
                        MainApplication.AppState.downloadProgress.put(downloadUrl,String.valueOf(100));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }else{
                    MainApplication.AppState.downloadProgress.put(downloadUrl, "0");
                    List<DownloadEntity> list = Aria.download(this).getTaskList();
                    if(list!=null){
                        int listCount = list.size();
                        // A new request starts only when no task in the list has this path.
                        boolean found = false;
                        for(int j = 0;j<listCount;j++){
                            String taskPath = list.get(j).getFilePath();
                            // Matching is by the full target path, and a match resumes the stored
                            // task by its id instead of creating a second one.
                            if(direct_path.equals(taskPath)){
                                DownloadEntity downloadEntity = list.get(j);
                                HttpNormalTarget task = Aria.download(this).load(downloadEntity.getId()).ignoreCheckPermissions();
                                task.resume();
                                found = true;
                            }
                        }
                        if(!found){
                            Aria.download(this).load(downloadUrl).setFilePath(direct_path).ignoreCheckPermissions().create();
                        }
                    }else{
                        Aria.download(this).load(downloadUrl).setFilePath(direct_path).ignoreCheckPermissions().create(); // 开始下载
                    }

                }

            }
        } catch (JSONException e) {
            // Bad JSON ends the whole loop, so entries after it are not started.
            throw new RuntimeException(e);
        }
        // Passes START_FLAG_RETRY as the flags argument instead of the flags that were received.
        return super.onStartCommand(intent,START_FLAG_RETRY,startId);
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first. The appended
     * separator keeps a sibling such as "downloadFilesX", and the root itself, from counting as
     * inside. If either path cannot be resolved, the target counts as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
