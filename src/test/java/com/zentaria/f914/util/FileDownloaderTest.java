/*
 * Checks that a download from a server that stops sending mid-body ends with an IOException
 * instead of hanging. A local HTTP server promises 1000 bytes, sends 100, then blocks until a
 * latch is released. The download must throw within a 90 s preemptive timeout. The finally block
 * releases the latch and stops the server.
 */
package com.zentaria.f914.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/** A download from a server that stops sending ends with an error instead of waiting forever. */
class FileDownloaderTest {

    @Test
    void aDownloadFromAServerThatStopsSendingEnds() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port; the real port is read back for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            // The declared length of 1000 is more than is sent, so the client keeps waiting for
            // the remaining 900 bytes.
            exchange.sendResponseHeaders(200, 1000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[100]);
            body.flush();
            try {
                // The handler blocks here with the response open, so the connection neither sends
                // nor closes.
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        Path dir = Files.createTempDirectory("f914-download");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
        try {
            // The downloader itself must give up and throw IOException; the 90 s limit only stops
            // the test from hanging if it does not.
            assertTimeoutPreemptively(Duration.ofSeconds(90),
                    () -> assertThrows(IOException.class, () -> FileDownloader.downloadFile(url, dir, null)));
        } finally {
            // The latch is released before stop, so the blocked handler can close its exchange and
            // the server can shut down.
            done.countDown();
            server.stop(0);
        }
    }
}
