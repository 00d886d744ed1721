package com.prirovik.gbp.androidlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** What the tests need of the device around the library: other apps, and a server on 127.0.0.1. */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper's posted work until done holds, for at most about five seconds. */
    static void idleMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of about 10 ms give roughly five seconds. On timeout it returns quietly and
        // leaves the caller's asserts to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets other threads finish work that they will then post to the looper.
            Thread.sleep(10);
        }
    }

    /** Registers an activity of a non-system app that answers the given intent filter. */
    static ComponentName addActivity(String packageName, IntentFilter filter) {
        // The activity is named after its package, for example com.example.other.MainActivity.
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
        return component;
    }

    static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    /** Starts an HTTP server on 127.0.0.1 that answers every path with the handler. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 picks a free port; url reads back the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A handler that answers with a PNG of one solid colour. */
    static HttpHandler png(int argb) throws IOException {
        // 8×8 pixels; UtilityTest checks the width and a pixel of this image.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        // Encoded once; every request gets the same bytes with an exact Content-Length.
        byte[] body = bytes.toByteArray();
        return exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }
}
