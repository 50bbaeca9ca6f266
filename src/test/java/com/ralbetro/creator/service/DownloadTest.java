/*
 * Runs the bridge's DownloadFiles against a local host, then starts DownLoadService by hand for
 * each service start the bridge queues. It checks which files Aria holds as tasks and what the
 * bridge reports back for progress, finished paths, cancel and delete. The task list is read
 * through tasks(), which strips the download root so that paths compare as short relative strings.
 * A second test starts the service without an intent.
 */
package com.ralbetro.creator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.os.Environment;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.ralbetro.creator.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import unnamed.WebJsBridge;

/** Job 4: Func.DownloadFiles through DownLoadService and Aria, and what the page reads back. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Prefix for every file name passed to list(), and also the form of the keys in the progress
     * map.
     */
    private static final String HOST = "http://127.0.0.1:18080/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Download root under the app's external files dir; tasks() strips this prefix from each task
     * path.
     */
    private final File root = new File(app.getExternalFilesDir(null), "Web/downloadFiles");

    @Test
    public void eachFileGetsOneTaskAndPageReadsProgressCancelAndDelete() throws Exception {
        // Storage must read as mounted before the bridge is built and before files are written
        // under the external files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebJsBridge func = new WebJsBridge(app, null);
        // The target is written before any request, so a request for it counts as already finished
        // and never becomes a task.
        File done = new File(root, "docs/done.json");
        done.getParentFile().mkdirs();
        Files.write(done.toPath(), "{}".getBytes());

        // DownloadFiles only queues a service start; runService takes that queued intent and
        // delivers it to a freshly created service.
        func.DownloadFiles(list("download.html", "docs/b.html"));
        runService();
        // Pairs of source and target: Test.json points at the existing docs/done.json, so only the
        // three new targets (docs/b.html, docs/js/sdk.js and docs/about.html) become tasks.
        func.DownloadFiles(list("Test.json", "docs/done.json", "static/js/creator-sdk.js", "docs/js/sdk.js", "about.html", "docs/about.html"));
        runService();
        // Aria takes the tasks; their transfer cannot finish here.
        assertEquals("docs/b.html docs/js/sdk.js docs/about.html", tasks());
        // Progress is a JSON object of percent strings keyed by full URL: Test.json reads 100
        // because its target already exists, and about.html reads 0 because its transfer has not
        // moved.
        JSONObject progress = new JSONObject(func.getDownloadFileProgress());
        assertEquals("100", progress.getString(HOST + "Test.json"));
        assertEquals("0", progress.getString(HOST + "about.html"));
        // org.json writes a forward slash as \/, so the finished path appears escaped in the
        // returned text.
        assertTrue(func.getFinishDownloadPaths().contains("{\"Path\":\"docs\\/done.json\""));

        // Cancelling by URL removes the task asynchronously, so the looper is idled until the list
        // shrinks before the progress map is checked.
        func.DownloadFileCancel(HOST + "about.html");
        TestSupport.idleUntil(() -> tasks().equals("docs/b.html docs/js/sdk.js"));
        assertFalse(new JSONObject(func.getDownloadFileProgress()).has(HOST + "about.html"));
        // Deletion takes the path relative to the root, not the URL.
        func.DownloadFileDelete("docs/done.json");
        assertFalse(func.getFinishDownloadPaths().contains("done.json"));
    }

    @Test
    public void stickyRestartWithoutIntentStartsNothing() {
        // With a null intent and the retry flag, onStartCommand still returns START_STICKY.
        DownLoadService service = Robolectric.buildService(DownLoadService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 2));
    }

    private static String list(String... urlAndPath) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < urlAndPath.length; i += 2) {
            list.put(new JSONObject().put("downloadUrl", HOST + urlAndPath[i]).put("path", urlAndPath[i + 1]).toString());
        }
        return list.toString();
    }

    private void runService() {
        // Builds the service from the next started-service intent, then runs onStartCommand with
        // flags 0 and start id 1.
        Robolectric.buildService(DownLoadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private String tasks() {
        StringBuilder paths = new StringBuilder();
        for (DownloadEntity task : Aria.download(app).getTaskList()) {
            // Paths are joined in Aria's list order, each preceded by a space; the trailing trim
            // drops the leading space.
            paths.append(' ').append(task.getFilePath().replace(root + "/", ""));
        }
        return paths.toString().trim();
    }
}
