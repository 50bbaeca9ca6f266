/*
 * Tests the app's HTTP client against a local com.sun HttpServer, which is started before each
 * test and stopped after it. /fail answers 500 with no body, /ok answers with a 20000-byte body,
 * and both count their hits. Each test starts a request or a download and waits with
 * TestSupport.idleUntil until a callback has recorded something. It then checks the hit count, the
 * callback's value and the file on disk.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralbetro.creator.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The HTTP layer as MainApplication installs it (2 retries, 2 s apart; its handler passes no result on). */
@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {
    private HttpServer server;
    /**
     * Counts requests across both contexts. JUnit makes a new test instance for each test, so
     * every test starts from zero.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 makes the system pick a free port, which is read back into base once the server
        // starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fail", ex -> {
            hits.incrementAndGet();
            // A length of -1 tells HttpServer to send no body, so the client sees a bare 500.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.createContext("/ok", ex -> {
            hits.incrementAndGet();
            byte[] body = new byte[20000];
            // All bytes are zero except the last one, so reading back 7 at index 19999 proves the
            // whole body reached the file.
            body[19999] = 7;
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aFailingRequestIsRetriedTwiceThenFails() throws Exception {
        List<Object> outcome = new ArrayList<>();
        HttpClient.get(RuntimeEnvironment.getApplication()).api(() -> base + "/fail").request(new HttpCallback() {
            @Override
            public void onSucceed(Object result) {
                outcome.add("succeeded");
            }

            @Override
            public void onFail(Exception e) {
                outcome.add(e);
            }
        });
        TestSupport.idleUntil(() -> !outcome.isEmpty());
        // One first attempt plus the two retries gives three hits on /fail.
        assertEquals(3, hits.get());
        // The recorded value doubles as the failure message, so a wrong outcome shows what was
        // recorded.
        assertTrue(String.valueOf(outcome.get(0)), outcome.get(0) instanceof java.io.IOException);
    }

    @Test
    public void aDownloadWritesItsFileIntoNewFoldersAndReportsProgress() throws Exception {
        // The nested folders under the external files directory do not exist yet, so this checks
        // that the download creates them.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Web/staticDownload/js/a.js");
        List<Integer> progress = new ArrayList<>();
        File[] done = new File[1];
        HttpClient.download(RuntimeEnvironment.getApplication()).method(HttpMethod.GET).file(file).url(base + "/ok")
                .listener(new DownloadListener() {
                    @Override
                    public void onComplete(File f) {
                        done[0] = f;
                    }

                    @Override
                    public void onError(File f, Exception e) {
                        done[0] = new File("error");
                    }

                    @Override
                    public void onProgress(File f, int percent) {
                        progress.add(percent);
                    }
                }).start();
        TestSupport.idleUntil(() -> done[0] != null);
        assertEquals(file, done[0]);
        assertEquals(20000, file.length());
        assertEquals(7, Files.readAllBytes(file.toPath())[19999]);
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void aFailedDownloadReportsTheHandlersError() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "x.bin");
        // The "none" sentinel lets the wait tell "no callback yet" apart from any value that
        // onError passes, even null.
        Object[] error = {"none"};
        HttpClient.download(RuntimeEnvironment.getApplication()).file(file).url(base + "/fail").listener(new DownloadListener() {
            @Override
            public void onComplete(File f) {
            }

            @Override
            public void onError(File f, Exception e) {
                error[0] = e;
            }

            @Override
            public void onProgress(File f, int percent) {
            }
        }).start();
        TestSupport.idleUntil(() -> !"none".equals(error[0]));
        assertEquals("HTTP 500", ((Exception) error[0]).getMessage());
        // A failed download must leave no file behind.
        assertTrue(!file.exists());
    }
}
