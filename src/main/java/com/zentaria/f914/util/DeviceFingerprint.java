/*
 * Builds a device identifier from hardware data read through OSHI: the processor ID plus a cleaned
 * board serial, the cleaned serial alone, or else a random "SOFTWARE_" UUID stored in user
 * Preferences so that it persists across runs. If Preferences throw, a random ID held in a static
 * field serves for the rest of the process.
 */
package com.zentaria.f914.util;

import java.util.UUID;
import java.util.prefs.Preferences;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * Device fingerprint helper.
 */
public class DeviceFingerprint {
    /**
     * Holds the random ID used when Preferences throw; once set, later calls in the same process
     * return it.
     */
    private static volatile String runtimeFallbackId;

    public static String getDeviceId() {
        try {
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();

            String strBoard = "";

            // Board serial number.
            String boardSerial = hal.getComputerSystem().getSerialNumber();
            if (isValidId(boardSerial)) {
                boardSerial = boardSerial.toLowerCase();
                // Lower-casing happens first, so "VMware-42 1A" becomes "421a" once spaces,
                // hyphens and "vmware" are removed.
                strBoard = boardSerial.replace(" ", "").replaceAll("-", "").replaceAll("vmware", "");
                // Only a cleaned serial longer than 16 characters is cut, and it is cut to its
                // first 14; a 15- or 16-character serial is kept whole.
                if (strBoard.length() > 16) {
                    strBoard = strBoard.substring(0, 14);
                }
            }

            // CPU ID.
            String processorId = hal.getProcessor().getProcessorIdentifier().getProcessorID();
            if (isValidId(processorId)) {
                // The board part may be empty here, leaving the processor ID alone.
                return processorId + strBoard;
            }

            if (isValidId(strBoard)) {
                return strBoard;
            }
        } catch (Throwable e) {
            // Fall back to the software-installation ID.
        }

        // Also reached when any hardware query throws, because the catch covers every Throwable.
        return getFallbackId();
    }

    private static boolean isValidId(String id) {
        return id != null
                && !id.trim().isEmpty()
                && !id.equals("0")
                && !id.equals("None")
                && !id.toLowerCase().contains("unknown");
    }

    private static String getFallbackId() {
        try {
            Preferences prefs = Preferences.userRoot().node(DeviceFingerprint.class.getName());
            String fallbackId = prefs.get("device_id", null);
            if (fallbackId == null) {
                fallbackId = "SOFTWARE_" + UUID.randomUUID();
                prefs.put("device_id", fallbackId);
            }
            return fallbackId;
        } catch (RuntimeException ex) {
            if (runtimeFallbackId == null) {
                runtimeFallbackId = "SOFTWARE_" + UUID.randomUUID();
            }
            return runtimeFallbackId;
        }
    }

    public static void main(String[] args) {

    }
}
