/*
 * Chooses how a Windows install should update: through a managed package URI, a release manifest
 * of app files, a chain of binary patches applied to the installed Believe.jar, or a full
 * installer. The two-argument decide checks its conditions in a fixed order and returns the first
 * plan that applies. Every failure on the patch path falls back to a full install that carries a
 * reason string. The patch walk starts at BuildVersion.VERSION and follows steps whose
 * from-version matches, for at most maxPatchHops steps. The one-argument decide builds at most one
 * step, from the metadata's legacy patch fields.
 */
package com.zentaria.f914.update;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.models.ModernUpdateMetadata;
import com.zentaria.f914.util.MD5Utils;
import com.zentaria.f914.version.BuildVersion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsUpdatePlanner {

    private static final Logger logger = LoggerFactory.getLogger(WindowsUpdatePlanner.class);

    /** Default maximum number of patch hops to attempt. */
    private static final int DEFAULT_MAX_PATCH_HOPS = 3;

    /**
     * Upper bound on steps in one patch chain; the constructor clamps it so it is never below 1.
     */
    private final int maxPatchHops;

    public WindowsUpdatePlanner() {
        this(DEFAULT_MAX_PATCH_HOPS);
    }

    public WindowsUpdatePlanner(int maxPatchHops) {
        // For example, new WindowsUpdatePlanner(0) or a negative value gives 1, so the hop loop
        // always runs at least once.
        this.maxPatchHops = Math.max(1, maxPatchHops);
    }

    /**
     * Decide the update plan, building a single patch step from the metadata's
     * {@code patchUrl} when one is present.
     */
    public WindowsUpdatePlan decide(ModernUpdateMetadata metadata) {
        return decide(metadata, legacyPatchSteps(metadata));
    }

    /**
     * Decide the update plan from the metadata and the given {@code patchSteps}.
     * Falls back to a full install whenever the patch chain cannot bridge the
     * current version to the target within {@code maxPatchHops} steps.
     */
    public WindowsUpdatePlan decide(ModernUpdateMetadata metadata,
                                    List<WindowsPatchStep> patchSteps) {
        if (metadata == null) {
            // full() cannot be used here because it reads url and md5 from the metadata, so this
            // plan has no url, md5 or target.
            return WindowsUpdatePlan.fullInstall(null, null, null, "metadata missing");
        }
        // The managed route is checked before force update, so a managed package wins even when
        // force update is set; the version passed along may be null.
        String windowsManagedUri = WindowsManagedUpdateLauncher.resolveManagedUpdateUri(metadata);
        if (windowsManagedUri != null) {
            return WindowsUpdatePlan.msixManaged(windowsManagedUri,
                    trimToNull(metadata.getVersion()),
                    "windows managed package");
        }

        String target = trimToNull(metadata.getVersion());
        // Force update returns before any version, manifest or disk check, with a target that may
        // still be null.
        if (metadata.isForceUpdate()) {
            return full(metadata, target, "force update");
        }

        String fromVersion = trimToNull(BuildVersion.VERSION);
        Path installDir = BelieveConfig.getInstallDir();
        if (target == null) {
            return full(metadata, null, "target version missing");
        }
        // The manifest plan needs neither the current version nor the install dir, so it is
        // returned even when both are missing; presence is tested on the trimmed value, but the
        // URL is passed untrimmed.
        if (trimToNull(metadata.getManifestUrl()) != null) {
            return WindowsUpdatePlan.appFiles(
                    metadata.getManifestUrl(),
                    metadata.getManifestMd5(),
                    metadata.getUrl(),
                    metadata.getMd5(),
                    target,
                    "release manifest");
        }
        if (fromVersion == null) {
            return full(metadata, target, "current version missing");
        }
        if (installDir == null) {
            return full(metadata, target, "install dir unavailable");
        }

        // The patch base is Believe.jar in the install dir; without that file no patch can apply.
        Path currentJar = installDir.resolve("Believe.jar");
        if (!Files.exists(currentJar)) {
            return full(metadata, target, "current Believe.jar missing");
        }

        // Steps with null or blank versions are dropped and order is kept, so when two steps share
        // a from-version the first listed one is used.
        List<WindowsPatchStep> chainSource = normalizePatchSteps(patchSteps);
        if (chainSource.isEmpty()) {
            return full(metadata, target, "no patch steps");
        }

        List<WindowsPatchStep> selected = new ArrayList<>();
        String cursor = fromVersion;
        Path jarForMd5Check = currentJar;
        // Example: current 1.0, target 1.3, steps 1.0→1.1, 1.1→1.2, 1.2→1.3 and a limit of 3
        // select all three steps and return "patch chain" on the third hop; with a limit of 2 the
        // loop ends after 1.2 and falls through to "too many patch hops".
        for (int hop = 0; hop < maxPatchHops; hop++) {
            WindowsPatchStep step = findStepFrom(chainSource, cursor);
            if (step == null) {
                return full(metadata, target, "patch chain incomplete from " + cursor);
            }
            if (!step.hasPatchUrl()) {
                return full(metadata, target, "patch url missing for " + cursor);
            }
            // Only the installed jar can be verified; later steps are trusted as declared.
            if (!verifyBaseJar(jarForMd5Check, step)) {
                return full(metadata, target, "base jar md5 mismatch for " + cursor);
            }
            selected.add(step);
            cursor = step.toVersion();
            if (step.reaches(target)) {
                // The plan carries the selected steps in order, together with the full-install url
                // and md5 as well as the target.
                return WindowsUpdatePlan.patch(selected,
                        metadata.getUrl(),
                        metadata.getMd5(),
                        target,
                        selected.size() == 1 ? "single patch" : "patch chain");
            }
            // Subsequent steps apply to patched output that is not on disk, so skip the md5 check.
            jarForMd5Check = null;
        }
        // Reached when every allowed hop matched a step without reaching the target, including a
        // chain that loops back between versions.
        return full(metadata, target, "too many patch hops");
    }

    /**
     * Builds a single step from the current build version to the metadata version, using the
     * metadata patch url and md5; with no patch url it returns an empty list, which decide reports
     * as "no patch steps".
     */
    private List<WindowsPatchStep> legacyPatchSteps(ModernUpdateMetadata metadata) {
        if (metadata == null || trimToNull(metadata.getPatchUrl()) == null) {
            return List.of();
        }
        return List.of(new WindowsPatchStep(
                BuildVersion.VERSION,
                metadata.getVersion(),
                metadata.getPatchUrl(),
                metadata.getPatchMd5(),
                null,
                null));
    }

    /**
     * Returns an unmodifiable list; a null or empty input yields an empty one.
     */
    private List<WindowsPatchStep> normalizePatchSteps(List<WindowsPatchStep> patchSteps) {
        if (patchSteps == null || patchSteps.isEmpty()) {
            return List.of();
        }
        return patchSteps.stream()
                .filter(step -> step != null
                        && trimToNull(step.fromVersion()) != null
                        && trimToNull(step.toVersion()) != null)
                .toList();
    }

    /**
     * Linear scan; the first step whose from-version matches wins, and null means the chain breaks
     * at this version.
     */
    private WindowsPatchStep findStepFrom(List<WindowsPatchStep> steps, String version) {
        for (WindowsPatchStep step : steps) {
            if (step.matchesFromVersion(version)) {
                return step;
            }
        }
        return null;
    }

    /**
     * Returns true without hashing when jarPath is null, as on every hop after the first, or when
     * the step declares no base md5. A hash mismatch is logged and returns false.
     */
    private boolean verifyBaseJar(Path jarPath, WindowsPatchStep step) {
        if (jarPath == null || trimToNull(step.baseJarMd5()) == null) {
            // Nothing to verify against: no local jar or no declared base jar md5.
            return true;
        }
        boolean matches = MD5Utils.verifyFile(jarPath.toFile(), step.baseJarMd5());
        if (!matches) {
            logger.warn("[WindowsUpdatePlanner] base jar md5 mismatch: jar={} fromVersion={}",
                    jarPath, step.fromVersion());
        }
        return matches;
    }

    /**
     * Full-install plan using the metadata's url and md5; metadata must be non-null.
     */
    private WindowsUpdatePlan full(ModernUpdateMetadata metadata, String target, String reason) {
        return WindowsUpdatePlan.fullInstall(metadata.getUrl(), metadata.getMd5(), target, reason);
    }

    /**
     * For example, "  1.2 " gives "1.2", while null, "" or "   " give null.
     */
    private String trimToNull(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }
}
