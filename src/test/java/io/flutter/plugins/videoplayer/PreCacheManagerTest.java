/*
 * Tests PreCacheManager against a local HTTP server, and tests how it maps URLs to media sources.
 * The first test serves a 4000-byte body from a loopback port picked by the system. It has
 * FlutterHostExample.preCacheAndPlay fetch that body into the manager's SimpleCache with a
 * pre-cache length of 1000. It then waits until 1000 bytes are cached and checks that the cache
 * directory holds one file with exactly those first bytes. The second test checks which ExoPlayer
 * source type each URL form gets, and that an rtsp URL gets null.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;

import com.alletia.flutter_flog.FlutterHostExample;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreCacheManagerTest {
    private static final int LENGTH = 1000;

    private static void awaitCached(SimpleCache cache, String url) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart (about 10 seconds), because the cached byte count
        // grows after preCacheAndPlay returns. The assert after the loop fails if the bytes never
        // arrive.
        for (int i = 0; i < 200 && cache.getCachedBytes(url, 0, LENGTH) < LENGTH; i++) {
            Thread.sleep(50);
        }
        assertEquals(LENGTH, cache.getCachedBytes(url, 0, LENGTH));
    }

    @Test
    public void preCacheStoresTheFirstBytes() throws Exception {
        byte[] video = new byte[4000];
        // i % 251 repeats every 251 bytes, which is not a multiple of 256, so bytes copied from a
        // wrong offset would not compare equal.
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i % 251);
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(video);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Context context = RuntimeEnvironment.getApplication();
            PreCacheManager manager = PreCacheManager.getInstance();
            // The cache is sized 2500 bytes (2 * 1000 + 500), more than the 1000-byte pre-cache
            // needs.
            SimpleCache cache = manager.getSimpleCache(context, 2 * LENGTH + LENGTH / 2);
            manager.setPreCacheLength(LENGTH);

            FlutterHostExample.preCacheAndPlay(cache, base + "a.mp4");
            awaitCached(cache, base + "a.mp4");
            File[] spans = manager.getCacheDir().listFiles();
            // Together with the next check, a single file of exactly those 1000 bytes shows that
            // only the requested prefix of the 4000 was cached.
            assertEquals(1, spans.length);
            assertArrayEquals(Arrays.copyOf(video, LENGTH), Files.readAllBytes(spans[0].toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void mediaSourceFollowsTheUrlType() {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();
        assertTrue(PreCacheManager.createMediaSource("https://v.example/live/stream.mpd", http) instanceof DashMediaSource);
        assertTrue(PreCacheManager.createMediaSource("https://v.example/vod/a.ism/Manifest", http) instanceof SsMediaSource);
        assertTrue(PreCacheManager.createMediaSource("https://v.example/hls/index.m3u8", http) instanceof HlsMediaSource);
        assertTrue(PreCacheManager.createMediaSource("https://v.example/clip.mp4", http) instanceof ProgressiveMediaSource);
        assertNull(PreCacheManager.createMediaSource("rtsp://v.example/cam", http));
    }
}
