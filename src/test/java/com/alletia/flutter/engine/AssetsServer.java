/*
 * Serves one generated zip from a local HTTP server, so download code meets real network reads.
 * The constructor builds the archive, takes its MD5 and starts serving. describe then points the
 * stored assets setting at url() with a given checksum and the archive's size. Each request
 * records its Range header in lastRange and streams from that offset in 1 KB chunks, each one
 * after chunkDelayMs. await pumps the main looper while a test waits for a condition.
 */
package com.alletia.flutter.engine;

import android.os.Looper;

import com.alletia.meemo.utils.MMKVUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The game's assets server for tests: serves one zip on 127.0.0.1, honouring Range requests. */
public class AssetsServer {
    public final byte[] zip;
    public final String md5;
    public volatile String lastRange;
    /** Pause before each 1 KB chunk, so a test can stop a running download. */
    public volatile long chunkDelayMs;
    private final HttpServer server;

    public AssetsServer() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("flutter_assets/AssetManifest.json"));
            out.write("{\"club\":true}".getBytes());
            out.putNextEntry(new ZipEntry("flutter_assets/fonts/pad.bin"));
            byte[] pad = new byte[6000];
            // The fixed seed makes the padding the same on every run, and so the archive and its
            // MD5.
            new Random(1).nextBytes(pad);
            out.write(pad);
        }
        zip = bytes.toByteArray();
        // Signum 1 keeps the digest positive, and %032x restores leading zeros, so the result is
        // always 32 lowercase hex digits.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/assets.zip", exchange -> {
            lastRange = exchange.getRequestHeaders().getFirst("Range");
            // All non-digits are dropped, so "bytes=1024-" gives 1024; no header gives 0.
            int from = lastRange == null ? 0 : Integer.parseInt(lastRange.replaceAll("\\D", ""));
            // A full body answers 200; a resumed one answers 206 and announces only the remaining
            // zip.length - from bytes.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, zip.length - from);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = from; i < zip.length; i += 1024) {
                    if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
                    body.write(zip, i, Math.min(1024, zip.length - i));
                    body.flush();
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/assets.zip";
    }

    /** Points the assets setting at this server. */
    public void describe(String md5) {
        // The md5 argument is written as given, so a test can describe a checksum other than the
        // archive's own.
        MMKVUtil.encodeString("flutter_assets_info",
                "{\"md5\":\"" + md5 + "\",\"fileUrl\":\"" + url() + "\",\"fileSize\":" + zip.length + "}");
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the main looper until done holds (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs tasks that other threads posted to the main looper, so their callbacks
            // land while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
