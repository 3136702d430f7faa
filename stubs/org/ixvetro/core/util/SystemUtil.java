// Stand-in for the org.ixvetro core library's SystemUtil (not served by any reachable registry):
// the operating system checks the program calls.
package org.ixvetro.core.util;

import java.util.Locale;

public final class SystemUtil {

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private SystemUtil() {
    }

    public static boolean isMac() {
        return OS.contains("mac");
    }

    public static boolean isWindows() {
        return OS.contains("win");
    }
}
