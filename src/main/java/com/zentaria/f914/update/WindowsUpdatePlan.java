/*
 * Holds an immutable description of one Windows update, whose type decides which fields are
 * meaningful. The factory methods fill only the fields their type uses and leave the rest null.
 * WindowsUpdateExecutor reads the query methods to choose a path and to decide whether a
 * full-package fallback exists. Managed plans reuse the manifestUrl component to carry their
 * update URI.
 */
package com.zentaria.f914.update;

import java.util.List;

public record WindowsUpdatePlan(
        WindowsUpdatePlanType type,
        List<WindowsPatchStep> patches,
        String manifestUrl,
        String manifestMd5,
        String fullUrl,
        String fullMd5,
        String targetVersion,
        String reason
) {

    /**
     * A null list becomes empty, and List.copyOf makes an unmodifiable copy, so later changes to
     * the caller's list do not affect the plan; null elements are rejected by List.copyOf.
     */
    public WindowsUpdatePlan {
        patches = patches == null ? List.of() : List.copyOf(patches);
    }

    public static WindowsUpdatePlan fullInstall(String fullUrl, String fullMd5, String targetVersion, String reason) {
        return new WindowsUpdatePlan(
                WindowsUpdatePlanType.FULL_INSTALL,
                List.of(),
                null,
                null,
                fullUrl,
                fullMd5,
                targetVersion,
                reason
        );
    }

    /**
     * The full URL and MD5 are kept so the executor can fall back when the manifest is
     * unavailable.
     */
    public static WindowsUpdatePlan appFiles(String manifestUrl,
                                             String manifestMd5,
                                             String fullUrl,
                                             String fullMd5,
                                             String targetVersion,
                                             String reason) {
        return new WindowsUpdatePlan(
                WindowsUpdatePlanType.APP_FILES,
                List.of(),
                manifestUrl,
                manifestMd5,
                fullUrl,
                fullMd5,
                targetVersion,
                reason
        );
    }

    /**
     * The update URI is stored in the manifestUrl slot and read back through managedUpdateUri.
     */
    public static WindowsUpdatePlan msixManaged(String updateUri, String targetVersion, String reason) {
        return new WindowsUpdatePlan(
                WindowsUpdatePlanType.MSIX_MANAGED,
                List.of(),
                updateUri,
                null,
                null,
                null,
                targetVersion,
                reason
        );
    }

    public static WindowsUpdatePlan patch(List<WindowsPatchStep> patches,
                                          String fullUrl,
                                          String fullMd5,
                                          String targetVersion,
                                          String reason) {
        // More than one step gives PATCH_CHAIN; zero, one or a null list gives PATCH_SINGLE, and
        // the compact constructor turns null into an empty list.
        WindowsUpdatePlanType type = patches != null && patches.size() > 1
                ? WindowsUpdatePlanType.PATCH_CHAIN
                : WindowsUpdatePlanType.PATCH_SINGLE;
        return new WindowsUpdatePlan(
                type,
                patches,
                null,
                null,
                fullUrl,
                fullMd5,
                targetVersion,
                reason
        );
    }

    public boolean usesPatch() {
        return type == WindowsUpdatePlanType.PATCH_SINGLE || type == WindowsUpdatePlanType.PATCH_CHAIN;
    }

    public boolean usesAppFiles() {
        return type == WindowsUpdatePlanType.APP_FILES;
    }

    public boolean usesManagedInstaller() {
        return type == WindowsUpdatePlanType.MSIX_MANAGED;
    }

    /**
     * Returns null for every other type, even if manifestUrl is set.
     */
    public String managedUpdateUri() {
        return usesManagedInstaller() ? manifestUrl : null;
    }

    /**
     * Only the URL is checked; a missing fullMd5 still counts as having a full package.
     */
    public boolean hasFullPackage() {
        return fullUrl != null && !fullUrl.isBlank();
    }
}
