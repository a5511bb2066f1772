/*
 * Writes through a TraceLogger and reads psr_trace.log back to check when lines reach the file and
 * which levels are kept.
 */
package com.rallaria.srp.recorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The recorder's file log: lines are batched into the log folder, errors at once, and the level
 * key in the recorder settings narrows what is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class TraceLoggerTest {

    @Test
    public void fileLogKeepsTheLevelsOfItsMask() throws Exception {
        // The settings singleton is reset so no level stored by another test applies.
        DisplayUtil.appContext = RuntimeEnvironment.getApplication();
        SettingsStore.instance = null;
        TraceLogger logger = new TraceLogger(new LogConfig());
        File log = new File(TraceLogger.getLogDirectory(), "psr_trace.log");

        // An info-level line on its own leaves no file; it is held until the error-level line
        // writes both.
        logger.writeLog(4, "PSR T", "info line", null);
        assertFalse(log.exists());
        logger.writeLog(16, "PSR T", "error line", null);
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("PSR T: info line") && text.contains("PSR T: error line"));

        // commit writes the level synchronously, so the very next writeLog already sees 16 and
        // drops the level-4 line.
        SettingsStore.getInstance().prefs.edit().putInt("debug.file.tracelevel", 16).commit();
        logger.writeLog(4, "PSR T", "dropped line", null);
        logger.writeLog(16, "PSR T", "kept line", null);
        text = new String(Files.readAllBytes(log.toPath()));
        assertFalse(text.contains("dropped line"));
        assertTrue(text.contains("kept line"));
    }
}
