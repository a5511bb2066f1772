/*
 * Robolectric tests of asset loading against an AssetsServer. Each test sets what the server
 * describes, starts loading through EngineLauncher.ensureAndLaunch or loader.ensureAssets, and
 * waits with AssetsServer.await until callback codes arrive. It then checks the codes, the files
 * under filesDir/flutter_assets, the range the server last saw, and the "Report" log lines.
 */
package com.alletia.flutter.engine;

import android.app.Application;

import com.alletia.meemo.utils.AppConfigs;
import com.alletia.meemo.utils.MMKVUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AssetsLoaderTest {
    private Application app;
    private AssetsServer server;
    private final AssetsLoader loader = AssetsLoader.Companion.getInstance();
    /**
     * The callback appends while the await conditions read, so a copy-on-write list keeps those
     * reads consistent with appends from another thread.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    /**
     * Only the code is kept, in arrival order, which the tests compare with List.of.
     */
    private final ResourceLoadCallback callback = (code, msg, info) -> codes.add(code);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Code that reads AppConfigs.getContext needs the application set before any loading
        // starts.
        AppConfigs.setContext(app);
        server = new AssetsServer();
    }

    @After
    public void tearDown() {
        // networkFailureAndMissingSettingAreReported has already stopped the server, so stop runs
        // twice there.
        server.stop();
    }

    /**
     * For md5 "abc" this is filesDir/flutter_assets/assets_abc.zip; the unzipped tree is the same
     * path without ".zip", as the later checks show.
     */
    private File zipFile(String md5) {
        return new File(app.getFilesDir(), "flutter_assets/assets_" + md5 + ".zip");
    }

    /**
     * The trailing comma keeps "code=-1" from matching a line that carries "code=-1005,".
     */
    private boolean reported(String name, String code) {
        return ShadowLog.getLogsForTag("Report").stream()
                .anyMatch(l -> l.msg.contains("name=" + name) && l.msg.contains("code=" + code + ","));
    }

    @Test
    public void completeDownloadIsCheckedUnzippedAndKept() throws Exception {
        server.describe(server.md5);
        // The first load goes through the launcher, and the test expects a single 0, the unzipped
        // manifest, progress 100 and an assets_download report.
        EngineLauncher.INSTANCE.ensureAndLaunch(app, callback, false);
        AssetsServer.await(() -> !codes.isEmpty());

        assertEquals(List.of(0), codes);
        File manifest = new File(app.getFilesDir(), "flutter_assets/assets_" + server.md5 + "/flutter_assets/AssetManifest.json");
        assertEquals("{\"club\":true}", new String(Files.readAllBytes(manifest.toPath())));
        assertEquals(100, loader.getProgress());
        assertTrue(reported("assets_download", "0"));

        // Once unzipped, the assets are there at once, with no new request.
        server.lastRange = null;
        loader.ensureAssets(app, callback);
        AssetsServer.await(() -> codes.size() == 2);
        assertEquals(List.of(0, 0), codes);
        // lastRange was cleared before the second call and is still null, so the second call sent
        // nothing the server recorded.
        assertEquals(null, server.lastRange);
    }

    @Test
    public void partialZipIsResumedFromItsLength() throws Exception {
        server.describe(server.md5);
        File zip = zipFile(server.md5);
        zip.getParentFile().mkdirs();
        // Only the first 3000 bytes are written, so the loader must ask from "bytes=3000-" and
        // append, ending byte-for-byte equal to server.zip.
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(server.zip, 0, 3000);
        }
        loader.ensureAssets(app, callback);
        AssetsServer.await(() -> !codes.isEmpty());

        assertEquals("bytes=3000-", server.lastRange);
        assertEquals(List.of(0), codes);
        assertArrayEquals(server.zip, Files.readAllBytes(zip.toPath()));
    }

    @Test
    public void md5MismatchDeletesTheZipAndFails() throws Exception {
        String wrong = "00000000000000000000000000000000";
        // With the description naming wrong, the test expects one -1005, no zip left under that
        // md5, and an assets_error report with that code.
        server.describe(wrong);
        loader.ensureAssets(app, callback);
        AssetsServer.await(() -> !codes.isEmpty());

        assertEquals(List.of(-1005), codes);
        assertFalse(zipFile(wrong).exists());
        assertTrue(reported("assets_error", "-1005"));
    }

    @Test
    public void networkFailureAndMissingSettingAreReported() throws Exception {
        // There are two calls: one before any description, and one after describe with the server
        // stopped. Exactly -1001 then -1003 must arrive, along with both reports.
        loader.ensureAssets(app, callback);
        server.describe(server.md5);
        server.stop();
        loader.ensureAssets(app, callback);
        AssetsServer.await(() -> codes.size() == 2);

        assertEquals(List.of(-1001, -1003), codes);
        assertTrue(reported("assets_download", "-1"));
        assertTrue(reported("assets_error", "-1003"));
    }

    @Test
    public void userCloseStopsTheTransferWithoutResult() throws Exception {
        // The stop-on-close setting and the user-closed mark are both set before loading, so the
        // run should stop without a callback.
        MMKVUtil.encodeBool("stopDownloadWhenUserClose", true);
        server.describe(server.md5);
        AssetsLoader.Companion.setUserClosed(loader, true);
        loader.ensureAssets(app, callback);
        // Waiting until the loader clears the mark, then 200 ms more, gives a late callback time
        // to land before codes is checked for emptiness.
        AssetsServer.await(() -> !AssetsLoader.Companion.isUserClosed(loader));
        Thread.sleep(200);
        AssetsServer.await(() -> true);

        assertTrue(codes.isEmpty());
        assertFalse(new File(app.getFilesDir(), "flutter_assets/assets_" + server.md5).exists());
        // The stopped run is over: the next request downloads again.
        loader.ensureAssets(app, callback);
        // The next request after the stopped run must finish normally with a single 0.
        AssetsServer.await(() -> !codes.isEmpty());
        assertEquals(List.of(0), codes);
    }
}
