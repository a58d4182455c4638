/*
 * Registers a Windows URL protocol handler and launches the studio executable through it, picking
 * the action from the first command-line argument. UPDATE writes the katalonstudio key under
 * HKEY_CLASSES_ROOT, storing the install root in ExePackageRootPath and a shell command that
 * reruns this helper with OPEN. OPEN reads that stored root back and starts katalon.exe beneath
 * it, so UPDATE must have run once before OPEN can find anything. Every step logs to a file, and
 * failures are logged rather than thrown.
 */
package com.belsatro.middle;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class KatalonMiddleApp {

    /**
     * The leading backslash lets a root without a trailing separator be joined directly, e.g.
     * C:\App gives C:\App\katalon.exe.
     */
    private static final String KATALON_APP_NAME = "\\katalon.exe";

    private static final String KATALON_MIDDLE_APP_LOCATION = "\\configuration\\resources\\middle\\KatalonApp.exe";

    private static final Logger logger = Logger.getLogger(KatalonMiddleApp.class.getName());

    public static void main(String[] args) throws SecurityException, IOException {

        // Append mode keeps earlier runs' entries; the log file is created relative to the working
        // directory.
        FileHandler fileHandler = new FileHandler("KatalonApp.log", true);

        fileHandler.setFormatter(new SimpleFormatter());

        logger.addHandler(fileHandler);

        if (args.length <= 0) {

            logger.warning("Invalid args");

            return;
        }

        // Upper-casing makes the action case-insensitive, so "open" and "Open" both reach the OPEN
        // branch.
        String actionName = args[0].toUpperCase();

        switch (actionName) {

        case "OPEN":

            openKatalonStudioApp();

            break;

        case "UPDATE":

            if (args.length <= 1) {

                logger.warning("Invalid args for UPDATE action");

                return;
            }

            String exePackageRootPath = args[1];

            updateRegistry(exePackageRootPath);

            break;

        default:

            logger.warning("Only process for OPEN or UPDATE action");
        }
    }

    public static void updateRegistry(String exePackageRootPath) {

        try {

            String keyPath = "katalonstudio";

            // The key is created only when absent, but the values below are rewritten on every
            // run, so rerunning UPDATE refreshes a moved install root.
            if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, keyPath)) {

                Advapi32Util.registryCreateKey(WinReg.HKEY_CLASSES_ROOT, keyPath);

                System.out.println("Registry key created: " + keyPath);

                logger.info("Registry key created: " + keyPath);

            } else {

                logger.info("Registry key already exists: " + keyPath);
            }

            // An empty value name writes the key's default value.
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CLASSES_ROOT, keyPath, "", "Katalon Studio App");

            logger.info("Default value set: Katalon Studio App");

            // An empty URL Protocol value is what marks this key as a handler for katalonstudio:
            // links.
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CLASSES_ROOT, keyPath, "URL Protocol", "");

            logger.info("URL Protocol value set");

            Advapi32Util.registrySetStringValue(WinReg.HKEY_CLASSES_ROOT, keyPath, "FriendlyTypeName", "Open in Katalon Studio");

            logger.info("Friendly Type Name value set");

            Advapi32Util.registrySetStringValue(WinReg.HKEY_CLASSES_ROOT, keyPath, "ExePackageRootPath", exePackageRootPath);

            logger.info("Exe Package Root Path value set");

            // Windows reads the command to run for the protocol from this shell\open\command
            // subkey.
            String commandKeyPath = keyPath + "\\shell\\open\\command";

            if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, commandKeyPath)) {

                Advapi32Util.registryCreateKey(WinReg.HKEY_CLASSES_ROOT, commandKeyPath);

                logger.info("Registry subkey created: " + commandKeyPath);
            }

            String exePath = exePackageRootPath + KATALON_MIDDLE_APP_LOCATION;

            // Quoting keeps paths with spaces intact, e.g. root C:\App gives
            // "C:\App\configuration\resources\middle\KatalonApp.exe" "OPEN"; no URL placeholder is
            // passed, so main receives only OPEN.
            String commandValue = "\"" + exePath + "\" \"OPEN\"";

            Advapi32Util.registrySetStringValue(WinReg.HKEY_CLASSES_ROOT, commandKeyPath, "", commandValue);

            logger.info("Command value set: " + commandValue);

            logger.info("Update Registry successfully");

        } catch (Exception ex) {

            // Any registry failure ends the update here and is only logged, so main still returns
            // normally.
            logger.severe("Failed to update Windows Registry: " + ex);
        }
    }

    private static void openKatalonStudioApp() {

        try {

            String keyPath = "katalonstudio";

            String valueName = "ExePackageRootPath";

            String exePackageRootPath = readRegistry(keyPath, valueName);

            // Null means the key is missing; blank covers an empty stored value.
            if (exePackageRootPath == null || exePackageRootPath.isBlank()) {

                logger.warning("ExePackagePath value not found, cannot open Katalon Studio app");

                return;
            }

            String exePath = exePackageRootPath + KATALON_APP_NAME;

            logger.info("Open katalon.exe in path: " + exePath);

            // The process is started without waiting for it; a RuntimeException from readRegistry
            // is caught just below.
            new ProcessBuilder(exePath).start();

            logger.info("Open Katalon Studio App successfully");

        } catch (Exception ex) {

            logger.severe("Failed to open Katalon Studio app: " + ex);
        }

    }

    private static String readRegistry(String keyPath, String valueName) {

        try {

            // Only a missing key yields null; a missing value under an existing key makes the
            // lookup throw, rethrown unchecked.
            if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, keyPath)) {

                return null;
            }

            String value = Advapi32Util.registryGetStringValue(WinReg.HKEY_CLASSES_ROOT, keyPath, valueName);

            return value != null ? value.trim() : null;

        } catch (Exception ex) {

            throw new RuntimeException(ex);
        }
    }
}
