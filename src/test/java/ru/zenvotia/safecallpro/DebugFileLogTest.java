/*
 * Tests DebugFileLog, a static file logger that writes nothing before start is given a path and
 * nothing after stop. The third argument of start is a size limit: when a write finds the file
 * past it, the file is moved to path + ".old" and writing continues in a new file. Each test takes
 * its log path from a JUnit TemporaryFolder.
 */
package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugFileLogTest {
    /**
     * TemporaryFolder gives each test a new directory and removes it afterwards, so a file left by
     * another test cannot make log.exists() true.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesOnlyBetweenStartAndStop() throws Exception {
        File log = new File(tmp.getRoot(), "debug.log");
        DebugFileLog.debug("sm", "before start");
        // The debug call before start created no file.
        assertFalse(log.exists());
        DebugFileLog.start(log.getPath(), 2, 1000000);
        DebugFileLog.writeError("PhoneCallStateListener", "no telephony");
        DebugFileLog.stop();
        DebugFileLog.info("sm", "after stop");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The file holds one newline-ended line, so split drops the trailing empty part and gives
        // length 1, which shows the lines before start and after stop were dropped.
        assertEquals(1, text.split("\n").length);
        // Each line ends with " tag: message", here " PhoneCallStateListener: no telephony".
        assertTrue(text.trim().endsWith(" PhoneCallStateListener: no telephony"));
    }

    @Test
    public void movesAFullFileToOld() throws Exception {
        File log = new File(tmp.getRoot(), "debug.log");
        // A limit of 10 bytes means the first line already exceeds it, so the second write moves
        // the file to debug.log.old and leaves only "second" in debug.log.
        DebugFileLog.start(log.getPath(), 2, 10);
        DebugFileLog.write("Logs", "first line, longer than ten bytes");
        DebugFileLog.write("Logs", "second");
        DebugFileLog.stop();
        assertTrue(new String(Files.readAllBytes(new File(log.getPath() + ".old").toPath()), "UTF-8").contains("Logs: first line"));
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").trim().endsWith("Logs: second"));
    }
}
