/*
 * Checks how ObbPreparationManager reacts to the main expansion file being present or absent in
 * the activity's OBB folder, at the default SDK level and at API 36. The manager is a shared
 * instance obtained through getInstance and reset in setUp. SDK_INT is overwritten by reflection
 * in some tests and restored in tearDown, so later tests see the real level. The callback appends
 * the outcome that fired to events, and each test compares that list.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import com.tencent.igfitce.DownloaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObbPreparationManagerTest {
    private final List<String> events = new ArrayList<>();
    private final ObbPreparationManager.ObbPreparationCallback callback =
            new ObbPreparationManager.ObbPreparationCallback() {
                @Override public void onObbReady() { events.add("ready"); }
                @Override public void onStartGoogleDownload() { events.add("google"); }
                // Log lines are ignored; only the two outcomes are recorded.
                @Override public void onLogDebug(String message) { }
            };
    private Activity activity;
    private ObbPreparationManager manager;
    private int sdk;

    @Before
    public void setUp() {
        // Saved so that tearDown can undo the reflection writes made by the tests.
        sdk = Build.VERSION.SDK_INT;
        // The OBB folder lies in Robolectric's own external storage, not in the working folder.
        ShadowEnvironment.addExternalDir("storage");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = ObbPreparationManager.getInstance(activity);
        // getInstance hands back a shared manager, so reset clears anything an earlier test left
        // in it.
        manager.reset();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private File mainObb() throws Exception {
        int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        // The name is built as main.<versionCode>.<package>.obb inside getObbDir(), which is where
        // the manager finds it in presentFilesAreReadyAtApi36.
        return new File(activity.getObbDir(), "main." + versionCode + "." + activity.getPackageName() + ".obb");
    }

    private void writeMainObb() throws Exception {
        File obb = mainObb();
        try (FileOutputStream out = new FileOutputStream(obb)) {
            // A single byte is enough for the file to count as present.
            out.write(1);
        }
    }

    @Test
    public void theStartOpensTheGoogleDownloadBelowApi36() throws Exception {
        writeMainObb();
        // Starting the game itself at the default SDK level launches the download activity even
        // though the file exists.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(DownloaderActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void presentFilesAreReadyAtApi36() throws Exception {
        // Forces API 36 so the manager checks the files directly.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 36);
        writeMainObb();
        manager.prepareObbFiles(activity, callback);
        assertEquals(List.of("ready"), events);
        assertTrue(manager.hasAllObbFiles());
    }

    @Test
    public void absentFilesRunTheTouchShareTaskAndFallBack() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 36);
        // Deleting guards against a file left by an earlier test counting as present.
        mainObb().delete();
        manager.prepareObbFiles(activity, callback);
        // Polls up to 500 times at 10 ms, about 5 seconds, and runs main-looper work each round,
        // because the outcome arrives asynchronously.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("google"), events);
        // The fallback leaves the touch-share download flag cleared and the files still reported
        // as missing.
        assertFalse(manager.isTouchShareDownloading());
        assertFalse(manager.hasAllObbFiles());
    }
}
