// Stands in for the Windows registry on machines without Windows; on Windows, jna-platform's class runs.
package com.sun.jna.platform.win32;

/**
 * The root keys that the program opens.
 */
public interface WinReg {

    /**
     * A root key, named by the preferences node that holds its subkeys.
     */
    final class HKEY {

        final String name;

        HKEY(String name) {

            this.name = name;
        }
    }

    HKEY HKEY_CLASSES_ROOT = new HKEY("HKEY_CLASSES_ROOT");
}
