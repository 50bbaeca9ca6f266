package com.ralbetro.creator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Shared by the tests: the backend stand-in on the settings' port, and waiting on the main looper. */
public final class TestSupport {
    public static final int PORT = 18080;

    private TestSupport() {
    }

    /**
     * Starts the backend stand-in (stubs/backend) once per test JVM with a copy of its data folder, which a test may
     * change (it is read on every request); returns that copy. The copy's path is kept in a system property, as
     * Robolectric may load this class more than once.
     */
    public static synchronized Path startBackend() throws Exception {
        // A system property outlives a reloaded copy of this class, which a static field would
        // not.
        String started = System.getProperty("creator.backend.data");
        if (started == null) {
            Path data = Files.createTempDirectory("backend");
            Path source = Paths.get("stubs/backend/data");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    // The source root itself relativizes to "" and resolves to data, which already
                    // exists.
                    Path target = data.resolve(source.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(file, target);
                    }
                }
            }
            // If something is already listening on the port, it is used as is and no process is
            // started.
            if (!listening()) {
                Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                        "stubs/backend/BackendServer.java", String.valueOf(PORT), data.toString()).inheritIO().start();
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                long end = System.currentTimeMillis() + 60_000;
                while (!listening()) {
                    // A process that has died fails at once instead of after the full 60 s.
                    if (System.currentTimeMillis() > end || !process.isAlive()) {
                        throw new IllegalStateException("backend stand-in did not start");
                    }
                    Thread.sleep(100);
                }
            }
            started = data.toString();
            System.setProperty("creator.backend.data", started);
        }
        return Paths.get(started);
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper (and lets background threads work) until the condition holds; fails after 20 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The sleep lets background threads progress. idleFor also moves the looper's clock 50
            // ms, so delayed tasks come due. The 20 s limit is wall-clock time.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
