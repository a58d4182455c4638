/*
 * Tests drive the program only through main, then check the text it appended to its log and the
 * registry values it left under HKEY_CLASSES_ROOT. Registry state carries over between runs, so
 * each test that opens the app first runs an update.
 */
package com.belsatro.middle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/**
 * Runs the program through main, as a user does, in the working directory and preferences root
 * that Surefire sets under target/.
 */
class KatalonMiddleAppTest {

    private static final Path LOG = Path.of("KatalonApp.log");

    private static final Path ROOT = Path.of("root").toAbsolutePath();

    /**
     * Runs the program and returns what it appended to the log.
     */
    private static String run(String... args) throws Exception {

        // A missing log counts as size 0, so the first run returns the whole file.
        long before = Files.exists(LOG) ? Files.size(LOG) : 0;

        KatalonMiddleApp.main(args);

        return Files.readString(LOG).substring((int) before);
    }

    private static String value(String key, String name) {

        return Advapi32Util.registryGetStringValue(WinReg.HKEY_CLASSES_ROOT, key, name);
    }

    @Test
    void updateRegistersTheSchemeInAnyCase() throws Exception {

        assertTrue(run("update", ROOT.toString()).contains("Update Registry successfully"));

        assertEquals("Katalon Studio App", value("katalonstudio", ""));

        // An empty "URL Protocol" value marks the key as a URL scheme handler.
        assertEquals("", value("katalonstudio", "URL Protocol"));

        assertEquals("Open in Katalon Studio", value("katalonstudio", "FriendlyTypeName"));

        assertEquals(ROOT.toString(), value("katalonstudio", "ExePackageRootPath"));

        // The command quotes the executable path and passes OPEN as its only argument.
        assertEquals("\"" + ROOT + "\\configuration\\resources\\middle\\KatalonApp.exe\" \"OPEN\"",
                value("katalonstudio\\shell\\open\\command", ""));
    }

    @Test
    void openStartsTheAppUnderTheRegisteredRoot() throws Exception {

        Path marker = Path.of("opened").toAbsolutePath();

        Files.deleteIfExists(marker);

        Path app = Path.of(ROOT + "\\katalon.exe");

        // A shell script written as katalon.exe stands in for the app and only creates the marker
        // file when launched.
        Files.writeString(app, "#!/bin/sh\ntouch '" + marker + "'\n");

        app.toFile().setExecutable(true);

        run("UPDATE", ROOT.toString());

        assertTrue(run("OPEN").contains("Open Katalon Studio App successfully"));

        // The launched app starts asynchronously, so this polls up to 100 times at 100 ms, about
        // ten seconds.
        for (int i = 0; i < 100 && !Files.exists(marker); i++) {

            Thread.sleep(100);
        }

        assertTrue(Files.exists(marker));
    }

    @Test
    void rejectedInputIsLoggedAndChangesNothing() throws Exception {

        run("UPDATE", ROOT.toString());

        assertTrue(run().contains("Invalid args"));

        assertTrue(run("UPDATE").contains("Invalid args for UPDATE action"));

        assertTrue(run("DELETE", "elsewhere").contains("Only process for OPEN or UPDATE action"));

        // The root path still equals ROOT, showing that none of the rejected runs overwrote it.
        assertEquals(ROOT.toString(), value("katalonstudio", "ExePackageRootPath"));
    }

    @Test
    void openErrorsAreLoggedNotThrown() throws Exception {

        // Appending "missing" without a separator gives a root that does not exist, so the launch
        // fails.
        run("UPDATE", ROOT + "missing");

        assertTrue(run("OPEN").contains("SEVERE: Failed to open Katalon Studio app"));

        run("UPDATE", " ");

        assertTrue(run("OPEN").contains("ExePackagePath value not found"));
    }
}
