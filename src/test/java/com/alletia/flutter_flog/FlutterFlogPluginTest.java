/*
 * Robolectric tests of FlutterFlogPlugin, driven as Dart would drive it. FlutterHostExample
 * attaches the plugin to an engine messenger, and call answers each method with its value,
 * "error:CODE" or "notImplemented". logFile finds the log files and logText reads one whole, so
 * the assertions see only what has reached the disk.
 */
package com.alletia.flutter_flog;

import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FlutterFlogPluginTest {
    private Application app;
    private FlutterHostExample host;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new FlutterHostExample(app);
        // Tests that pass filePath write here; logText reads the app-prefixed file from this
        // folder.
        dir = new File(app.getCacheDir(), "flog");
    }

    /** The log file that init opened in folder, named prefix_yyyyMMdd.log. */
    private static File logFile(File folder, String prefix) {
        File[] files = folder.listFiles((d, name) -> name.startsWith(prefix + "_") && name.endsWith(".log"));
        // Exactly one match is required, so a stale or second file fails the test.
        assertEquals(1, files.length);
        return files[0];
    }

    private String logText() throws Exception {
        return new String(Files.readAllBytes(logFile(dir, "app").toPath()));
    }

    @Test
    public void initOpensTheLogFileInTheGivenOrDefaultFolder() {
        assertEquals("", host.call("init", Map.of("level", 2, "debug", false)));
        // Without filePath or fileName, the file lands in filesDir/xlog with the prefix app.
        logFile(new File(app.getFilesDir(), "xlog"), "app");

        assertEquals("", host.call("init", Map.of("filePath", dir.getPath(), "fileName", "game", "level", 2, "debug", true)));
        logFile(dir, "game");
    }

    @Test
    public void initWithoutContextOrArgumentsAnswersAnError() {
        // application is shared by all plugin instances: another engine's detach clears it.
        FlutterHostExample other = new FlutterHostExample(app);
        other.plugin.onDetachedFromEngine(other.binding);
        // The other host's detach cleared the shared application, so init answers ArgumentInvalid.
        assertEquals("error:ArgumentInvalid", host.call("init", Map.of("level", 2, "debug", false)));

        // A new host attaches again, which sets the application once more.
        host = new FlutterHostExample(app);
        // A missing level throws while unboxing; the channel answers it as the error "error".
        assertEquals("error:error", host.call("init", Map.of("debug", false)));
    }

    @Test
    public void writeKeepsLinesAtTheLevelAndFlushWritesThem() throws Exception {
        // An out-of-range level keeps INFO.
        host.call("init", Map.of("filePath", dir.getPath(), "level", 9, "debug", false));
        // Levels 1, 3 and 5 give a line below the threshold, a W line and an E line; each write
        // answers an empty string.
        assertEquals("", host.call("write", Map.of("level", 1, "tag", "dart", "text", "debug line")));
        assertEquals("", host.call("write", Map.of("level", 3, "tag", "dart", "text", "warn line")));
        assertEquals("", host.call("write", Map.of("level", 5, "tag", "dart", "text", "fatal line")));
        // Written lines stay buffered until flush.
        assertFalse(logText().contains("warn line"));

        assertEquals("", host.call("flush", null));
        String text = logText();
        assertTrue(text.contains("W/dart: warn line"));
        assertTrue(text.contains("E/dart: fatal line"));
        assertFalse(text.contains("debug line"));
    }

    @Test
    public void otherMethodsAnswer() {
        // The offset arrives as a numeric string; a string that does not parse answers error.
        assertEquals("", host.call("setTimeOffset", Map.of("millisecond", "3600000")));
        assertEquals("error:error", host.call("setTimeOffset", Map.of("millisecond", "an hour")));
        // getLogFilePath answers success with this text, not notImplemented.
        assertEquals("not implementation", host.call("getLogFilePath", null));
        assertEquals("notImplemented", host.call("upload", null));
    }

    @Test
    public void goingToBackgroundFlushesTheLogOncePerStopAfterReattach() throws Exception {
        host.call("init", Map.of("filePath", dir.getPath(), "level", 2, "debug", false));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        host.plugin.onAttachedToActivity(() -> activity);
        // Detach and reattach for a config change; the counts below check that this cycle still
        // yields one line per transition.
        host.plugin.onDetachedFromActivityForConfigChanges();
        host.plugin.onReattachedToActivityForConfigChanges(() -> activity);

        controller.setup();
        assertFalse(logText().contains("FOREGROUND"));
        // Going to the background writes both FOREGROUND and BACKGROUND to disk.
        controller.pause().stop();
        String text = logText();
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences: "aFOREGROUND" gives 2 parts, 1 occurrence.
        assertEquals(1, text.split("FOREGROUND", -1).length - 1);
        assertEquals(1, text.split("BACKGROUND", -1).length - 1);
    }
}
