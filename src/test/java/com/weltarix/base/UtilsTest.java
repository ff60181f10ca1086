/*
 * Tests Utils' download and redirect helpers against a local HTTP server, plus small helpers in
 * CommonUtils and AndroidVersion. The server answers /apps/anim with a redirect to /store/anim,
 * which serves the 10000-byte body, answers /apps/cut.png with half a body and a dropped
 * connection, and answers anything else with 404. Each test gets a fresh server on a free loopback
 * port, stopped afterwards.
 */
package com.weltarix.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * The last byte is set to 7 in startServer, so a copy cut short cannot equal the full array.
     */
    private final byte[] gif = new byte[10000];
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/apps/anim")) {
                exchange.getResponseHeaders().add("Location", base + "/store/anim");
                // A length of -1 sends headers with no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/store/anim")) {
                exchange.sendResponseHeaders(200, gif.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(gif);
                }
            } else if (path.equals("/apps/cut.png")) {
                // the connection drops halfway through the body
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(gif, 0, 5000);
                exchange.getResponseBody().flush();
                // Throwing from the handler drops the exchange, so the close below is never
                // reached on this path.
                throw new IOException("connection lost");
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        gif[9999] = 7;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The server knows only /apps/anim, so the helper must fetch the path without its .gif
     * extension, follow the redirect, and store the body under the name anim.gif in the cache.
     */
    @Test
    public void downloadsGifWithoutExtensionIntoTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Long> progress = new ArrayList<>();
        // The listener gets bytes read so far and the total, which must equal the body length the
        // server announced.
        String file = Utils.loadRemoteFile(context, Uri.parse(base + "/apps/anim.gif"), (len, total) -> {
            assertEquals(gif.length, total);
            progress.add(len);
        });

        assertEquals(Utils.getCacheName(context, "anim.gif"), file);
        assertArrayEquals(gif, Files.readAllBytes(Paths.get(file)));
        // a start at 0, one step a chunk, then the final total once more
        assertEquals(0L, (long) progress.get(0));
        assertTrue(progress.size() >= 4);
        assertEquals(gif.length, (long) progress.get(progress.size() - 2));
        assertEquals(gif.length, (long) progress.get(progress.size() - 1));

        // A 404 gives null, and a null listener is accepted.
        assertNull(Utils.loadRemoteFile(context, Uri.parse(base + "/apps/missing.png"), null));
        // a download cut off midway leaves nothing under the name the page asks for
        assertNull(Utils.loadRemoteFile(context, Uri.parse(base + "/apps/cut.png"), null));
        assertFalse(new File(Utils.getCacheName(context, "cut.png")).exists());
    }

    @Test
    public void followsRedirectsToTheFinalUrl() throws Exception {
        // Redirects are turned off, so the connection stops at the 302 and followRedirects must
        // follow it itself.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/apps/anim").openConnection();
        connection.setInstanceFollowRedirects(false);
        HttpURLConnection followed = (HttpURLConnection) Utils.followRedirects(connection);
        assertEquals(200, followed.getResponseCode());
        assertEquals(base + "/store/anim", followed.getURL().toString());
    }

    @Test
    public void baseHelpers() {
        assertEquals("5d41402abc4b2a76b9719d911017c592", CommonUtils.md5("hello"));
        assertEquals("", CommonUtils.md5(""));
        assertEquals("1.0", CommonUtils.getVersionName(RuntimeEnvironment.getApplication()));
        assertTrue(AndroidVersion.atLeast(35) && AndroidVersion.at(35));
        assertFalse(AndroidVersion.above(35));
    }
}
