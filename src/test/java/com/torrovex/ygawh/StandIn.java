/*
 * JUnit rule that, before each test, starts StubServer on a free port over a folder and points the
 * JVM's HTTP proxy at it, so the app's fixed URLs reach it. It stops the server after the test.
 * serve writes the files the server answers with, and idleUntil drives the main looper while
 * background work finishes.
 */
package com.torrovex.ygawh;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in server of stubs/ on a free port, serving a folder, with the JVM's proxy pointed at it.
 */
public class StandIn extends ExternalResource {
    public File folder;
    public HttpServer server;

    public StandIn(File folder) {
        this.folder = folder;
    }

    @Override
    protected void before() throws Exception {
        // A null folder gets a fresh temp directory, so tests can serve files without preparing
        // one.
        if (folder == null) {
            folder = Files.createTempDirectory("www").toFile();
        }
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = StubServer.start(0, folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    public void serve(String path, byte[] body) throws Exception {
        File file = new File(folder, path);
        // Creates missing parent folders so nested paths such as YGAWH/Setting/Version can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    public void serve(String path, String body) throws Exception {
        serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the main looper until done, as the app's background threads post to it.
     */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // Waits at most ten seconds, after which the final assert fails the test instead of
        // letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }
}
