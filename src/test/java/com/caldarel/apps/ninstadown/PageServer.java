package com.caldarel.apps.ninstadown;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Serves post pages on 127.0.0.1 to GET alone and counts the requests per path:
 * /instagram.com/p/video/ has og:image and og:video, /instagram.com/p/image/ og:image alone,
 * /instagram.com/p/none/ neither, /instagram.com/p/fail/ fails. A
 * trailing slash is left out of the paths, as Patterns.WEB_URL leaves it out of a link before a space.
 */
class PageServer extends ExternalResource {
    private HttpServer server;
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().replaceAll("/$", "");
            hits.merge(path, 1, Integer::sum);
            String image = "<meta property=\"og:image\" content=\"" + url("/image.png") + "\">";
            String video = "<meta property=\"og:video\" content=\"" + url("/clip.mp4") + "\">";
            byte[] body;
            int status = 200;
            if (path.equals("/image.png"))
                body = Files.readAllBytes(Paths.get("src/main/res/drawable/help_picture.png"));
            else if (path.endsWith("/video"))
                body = ("<html><head>" + image + video + "</head></html>").getBytes(StandardCharsets.UTF_8);
            else if (path.endsWith("/image"))
                body = ("<html><head>" + image + "</head></html>").getBytes(StandardCharsets.UTF_8);
            else if (path.endsWith("/none"))
                body = "<html><head></head></html>".getBytes(StandardCharsets.UTF_8);
            else {
                body = "failure".getBytes(StandardCharsets.UTF_8);
                status = 500;
            }
            if (!exchange.getRequestMethod().equals("GET")) status = 405;
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String post(String kind) {
        return url("/instagram.com/p/" + kind + "/");
    }

    int hits(String path) {
        return hits.getOrDefault(path.replaceAll("/$", ""), 0);
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /** Puts the text on the clipboard, as a copy in another app does. */
    static void copy(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
    }

    /**
     * Runs the main looper until the condition holds: the fetches answer on it from other threads.
     * The clock moves on too, for Picasso's dispatcher delays its batches.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }
}
