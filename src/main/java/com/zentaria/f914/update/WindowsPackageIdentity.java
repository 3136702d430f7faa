/*
 * Reports whether the current process runs with a Windows package identity by asking `kernel32`
 * for the package full name through JNA. It passes no buffer and treats either success or "buffer
 * too small" as packaged.
 */
package com.zentaria.f914.update;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Detects MSIX/package identity through the Windows API. */
public final class WindowsPackageIdentity {

    private static final Logger logger = LoggerFactory.getLogger(WindowsPackageIdentity.class);
    private static final int ERROR_SUCCESS = 0;
    private static final int ERROR_INSUFFICIENT_BUFFER = 122;

    private WindowsPackageIdentity() {}

    /** Returns true only when the current Windows process has a package identity. */
    public static boolean isPackagedProcess() {
        if (!Platform.isWindows()) return false;
        try {
            IntByReference length = new IntByReference();
            int result = PackageApi.INSTANCE.GetCurrentPackageFullName(length, null);
            // With a zero length and a null buffer, a packaged process gets
            // `ERROR_INSUFFICIENT_BUFFER` (122) and the required length, so both codes mean an
            // identity exists. Any other code means unpackaged.
            return result == ERROR_SUCCESS || result == ERROR_INSUFFICIENT_BUFFER;
        } catch (Throwable t) {
            logger.warn("Unable to determine Windows package identity", t);
            return false;
        }
    }

    private interface PackageApi extends Library {
        /**
         * Loaded when the interface is first used; a load failure surfaces inside
         * `isPackagedProcess` and is caught there as false.
         */
        PackageApi INSTANCE = Native.load("kernel32", PackageApi.class, W32APIOptions.UNICODE_OPTIONS);

        int GetCurrentPackageFullName(IntByReference packageFullNameLength, char[] packageFullName);
    }
}
