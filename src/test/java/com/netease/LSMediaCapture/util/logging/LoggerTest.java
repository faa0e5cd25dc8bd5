/*
 * Checks that Logger writes every level to logcat but only INFO and above to the file named by
 * fileName("") in the configured directory. The file may appear after the calls return, so the
 * test polls it up to 100 times at 50 ms each until the last line shows up. It then matches each
 * line's timestamp-and-tag layout and the stack trace that follows the warning.
 */
package com.netease.LSMediaCapture.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logsEachLevelToLogcatAndFromSetLevelToDatedFile() throws Exception {
        String dir = new File(tmp.getRoot(), "logs").getPath();
        Logger.configure(dir, Log.INFO);
        Logger.verbose("Demo", "v-line");
        Logger.debug("Demo", "d-line");
        Logger.info("Demo", "i-line");
        Logger.warn("Demo", "w-line", new IllegalStateException("boom"));
        Logger.error("Demo", "e-line");

        File file = new File(dir, Logger.fileName(""));
        String text = "";
        for (int i = 0; i < 100 && !text.contains("e-line"); i++) {
            Thread.sleep(50);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        }
        // (?s) lets .* run across the stack-trace lines that come between the w-line exception and
        // e-line.
        assertTrue(text, text.matches("(?s)\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: Demo: i-line\n"
                + "\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: Demo: w-line\njava.lang.IllegalStateException: boom\n.*"
                + ": Demo: e-line\n"));
        assertFalse(text.contains("v-line") || text.contains("d-line"));
        // All five calls reach logcat, including verbose and debug, which stay out of the file.
        assertEquals(5, ShadowLog.getLogsForTag("Demo").size());
    }
}
