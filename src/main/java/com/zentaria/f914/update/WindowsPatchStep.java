/*
 * Describes one patch hop from `fromVersion` to `toVersion`, carrying MD5 values for the patch and
 * for the jar before and after patching. Version checks trim whitespace and ignore case, and a
 * null on either side never matches.
 */
package com.zentaria.f914.update;

public record WindowsPatchStep(
        String fromVersion,
        String toVersion,
        String patchUrl,
        String patchMd5,
        String baseJarMd5,
        String resultJarMd5) {

    public boolean hasPatchUrl() {
        return patchUrl != null && !patchUrl.isBlank();
    }

    public boolean matchesFromVersion(String version) {
        return equalsIgnoreBlank(fromVersion, version);
    }

    public boolean reaches(String version) {
        return equalsIgnoreBlank(toVersion, version);
    }

    /**
     * For example, `" 2.1.0-RC "` matches `"2.1.0-rc"`, while a null `fromVersion` matches
     * nothing.
     */
    private static boolean equalsIgnoreBlank(String first, String second) {
        return first != null && second != null
                && first.trim().equalsIgnoreCase(second.trim());
    }
}
