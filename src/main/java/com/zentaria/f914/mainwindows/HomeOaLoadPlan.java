/*
 * Decides the home loading steps: a cached snapshot replaces full loading, and remote sync follows
 * startupSync.
 */
package com.zentaria.f914.mainwindows;

record HomeOaLoadPlan(
        boolean renderCachedSnapshot,
        boolean showFullLoading,
        boolean runRemoteSync
) {
    static HomeOaLoadPlan decide(boolean cachedSnapshotPresent, boolean startupSync) {
        return new HomeOaLoadPlan(cachedSnapshotPresent, !cachedSnapshotPresent, startupSync);
    }
}
