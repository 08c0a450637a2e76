/*
 * Tests FileDownloader against a local HTTP server under Robolectric. Each download posts Bundles
 * to a main-looper handler, which collects them for the test to inspect after the looper is idled.
 * One test checks that bodies of two sizes land whole in a file under directories that do not
 * exist yet, and that the last bundle reports their length. The other checks that a refused
 * connection gives one bundle with totalLength -1 and fileSize 0.
 */
package com.ixlaren.xumingyu.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled in the order the handler receives messages, and cleared before each download so only
     * that run's bundles are checked.
     */
    private final List<Bundle> bundles = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            bundles.add(msg.getData());
        }
    };

    @Test
    public void smallAndLargeBodiesArriveWhole() throws Exception {
        // under 10 KB the body is kept in memory, over it streamed to the file
        for (int size : new int[] {3000, 50000}) {
            byte[] body = new byte[size];
            // Seeding with the size gives each size the same bytes on every run.
            new Random(size).nextBytes(body);
            // Port 0 lets the system pick a free port, which is read back when the URL is built.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/f", exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // The "new/dir" parents do not exist, so the download has to create them.
            File file = new File(folder.getRoot(), "new/dir/f" + size);
            bundles.clear();
            try {
                // download() runs on the test thread, and the finally block stops the server even
                // when it throws.
                new FileDownloader("http://127.0.0.1:" + server.getAddress().getPort() + "/f", file, handler)
                        .download();
            } finally {
                server.stop(0);
            }
            // Runs the messages still queued on the main looper so every bundle is in the list.
            shadowOf(Looper.getMainLooper()).idle();

            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            // Only the last bundle is checked, since any earlier ones are progress reports.
            Bundle last = bundles.get(bundles.size() - 1);
            assertEquals(size, last.getInt("totalLength"));
            assertEquals(size, last.getInt("fileSize"));
        }
    }

    @Test
    public void refusedConnectionReportsMinusOne() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a port with no listener, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        new FileDownloader("http://127.0.0.1:" + port + "/f", new File(folder.getRoot(), "f"), handler).download();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, bundles.size());
        assertEquals(-1, bundles.get(0).getInt("totalLength"));
        assertEquals(0, bundles.get(0).getInt("fileSize"));
    }
}
