// Stands in for the Windows registry on machines without Windows; on Windows, jna-platform's class runs.
package com.sun.jna.platform.win32;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Keeps registry keys as java.util.prefs nodes and their values as entries, so that what one run
 * writes a later run reads.
 */
public abstract class Advapi32Util {

    public static boolean registryKeyExists(WinReg.HKEY root, String key) {

        try {

            return Preferences.userRoot().nodeExists(path(root, key));

        } catch (BackingStoreException ex) {

            throw new IllegalStateException(ex);
        }
    }

    /**
     * Creating a node also creates its missing parents, as a registry key does.
     */
    public static void registryCreateKey(WinReg.HKEY root, String keyName) {

        flush(Preferences.userRoot().node(path(root, keyName)));
    }

    /**
     * The name "" is the key's default value.
     */
    public static void registrySetStringValue(WinReg.HKEY root, String keyPath, String name, String value) {

        Preferences key = existingKey(root, keyPath);

        key.put(name, value);

        flush(key);
    }

    public static String registryGetStringValue(WinReg.HKEY root, String key, String value) {

        String data = existingKey(root, key).get(value, null);

        if (data == null) {

            throw new IllegalStateException("Registry value not found: " + key + "\\" + value);
        }

        return data;
    }

    private static Preferences existingKey(WinReg.HKEY root, String key) {

        if (!registryKeyExists(root, key)) {

            throw new IllegalStateException("Registry key not found: " + key);
        }

        return Preferences.userRoot().node(path(root, key));
    }

    private static String path(WinReg.HKEY root, String key) {

        return root.name + "/" + key.replace('\\', '/');
    }

    /**
     * Written at once, since the next run of the program is another process.
     */
    private static void flush(Preferences node) {

        try {

            node.flush();

        } catch (BackingStoreException ex) {

            throw new IllegalStateException(ex);
        }
    }
}
