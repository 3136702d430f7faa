/*
 * Turns a Windows update plan into a local artifact to install, or starts a managed installer. For
 * a managed plan, execute hands the URI to WindowsManagedUpdateLauncher and returns null;
 * otherwise it returns the path of a verified full package, a patched jar or an app-files zip.
 * Manifest plans download and validate a JSON manifest. Depending on its contents, they then fetch
 * an app-files zip, apply a release patch to the installed jar, or fetch the manifest's full zip,
 * and copy the manifest to updateDir/patch/manifest.json. Every download passes through
 * downloadAndVerify, which deletes any file whose MD5 does not match. Some failures fall back to
 * the plan's own full package.
 */
package com.zentaria.f914.update;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.util.FileDownloader;
import com.zentaria.f914.util.MD5Utils;
import com.zentaria.f914.util.PatchUtils;
import com.zentaria.f914.version.BuildVersion;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsUpdateExecutor {

    private static final Logger logger = LoggerFactory.getLogger(WindowsUpdateExecutor.class);

    /**
     * Every download and patched jar is written here; execute creates the directory before
     * anything else runs.
     */
    private final Path updateDir;
    /**
     * May be null when built with the one-argument constructor; it is passed unchanged to
     * FileDownloader for every download.
     */
    private final BiConsumer<Long, Long> progressCallback;

    public WindowsUpdateExecutor(Path updateDir) {
        this(updateDir, null);
    }

    public WindowsUpdateExecutor(Path updateDir, BiConsumer<Long, Long> progressCallback) {
        this.updateDir = updateDir;
        this.progressCallback = progressCallback;
    }

    /**
     * Dispatch order is managed installer, then app-files manifest, then full install, then patch.
     * A null return means the managed installer was launched and nothing was downloaded.
     */
    public Path execute(WindowsUpdatePlan plan) throws IOException {
        if (plan == null) throw new IOException("Windows update plan is missing");
        Files.createDirectories(updateDir);
        if (plan.usesManagedInstaller()) {
            WindowsManagedUpdateLauncher.launch(plan.managedUpdateUri());
            return null;
        }
        if (plan.usesAppFiles()) {
            try {
                return downloadAppFilesPackage(plan);
            } catch (Exception appFilesFailure) {
                logger.warn("[WindowsUpdateExecutor] manifest update failed; stop update. reason={}", plan.reason(), appFilesFailure);
                // Only failures whose message chain marks the manifest as unusable may fall back.
                // For example, "Manifest field missing: version" falls back to the full package,
                // while "MD5 verification failed: app.zip" or "Manifest prefers full installer" is
                // rethrown.
                if (!isManifestUnavailableFailure(appFilesFailure)) {
                    // Non-IO exceptions are wrapped so callers only ever see IOException.
                    throw appFilesFailure instanceof IOException ioe ? ioe : new IOException("Windows manifest update failed after manifest download", appFilesFailure);
                }
                if (plan.hasFullPackage()) {
                    logger.warn("[WindowsUpdateExecutor] manifest unavailable; fallback to API full package. reason={}", plan.reason(), appFilesFailure);
                    return downloadFullPackage(plan);
                }
                throw appFilesFailure instanceof IOException ioe ? ioe : new IOException("Manifest update failed", appFilesFailure);
            }
        }
        // FULL_INSTALL plans, and any type other than managed, app-files or patch, go straight to
        // the full package.
        if (!plan.usesPatch()) return downloadFullPackage(plan);

        try {
            return applyPatchPlan(plan);
        } catch (Exception patchFailure) {
            // Unlike the manifest path, any patch failure falls back to the full package if the
            // plan has one.
            if (!plan.hasFullPackage()) {
                throw patchFailure instanceof IOException ioe ? ioe : new IOException("Patch update failed and no full package is available", patchFailure);
            }
            logger.warn("[WindowsUpdateExecutor] patch failed; fallback to full package. reason={}", plan.reason(), patchFailure);
            return downloadFullPackage(plan);
        }
    }

    /**
     * Applies the steps in order, feeding each step's output jar into the next, and returns the
     * last output; with an empty step list it returns the installed jar itself.
     */
    private Path applyPatchPlan(WindowsUpdatePlan plan) throws IOException {
        Path installDir = BelieveConfig.getInstallDir();
        if (installDir == null) throw new IOException("Install dir unavailable");
        Path inputJar = BelieveConfig.resolveInstalledJar(installDir);
        if (!Files.exists(inputJar)) throw new IOException("Current Believe.jar missing: " + inputJar);

        for (WindowsPatchStep step : plan.patches()) {
            // The base check is skipped when the step gives no MD5, so a step may run against
            // whatever jar the previous step produced.
            if (step.baseJarMd5() != null && !step.baseJarMd5().isBlank()
                    && !MD5Utils.verifyFile(inputJar.toFile(), step.baseJarMd5())) {
                throw new IOException("Base jar md5 mismatch: " + step.fromVersion());
            }
            Path patchFile = downloadAndVerify(step.patchUrl(), step.patchMd5());
            // A toVersion of "1.2.3 beta" gives Believe_patch_1.2.3_beta.jar; a null or blank
            // version gives Believe_patch_unknown.jar.
            Path outputJar = updateDir.resolve("Believe_patch_" + sanitizeVersion(step.toVersion()) + ".jar");
            // Removes any leftover output so the patch never writes over a jar from an earlier
            // run.
            Files.deleteIfExists(outputJar);
            PatchUtils.applyPatch(inputJar.toFile(), patchFile.toFile(), outputJar.toFile());
            if (step.resultJarMd5() != null && !step.resultJarMd5().isBlank()
                    && !MD5Utils.verifyFile(outputJar.toFile(), step.resultJarMd5())) {
                // The mismatched jar is removed so it cannot be picked up as a finished update.
                Files.deleteIfExists(outputJar);
                throw new IOException("Patched jar md5 mismatch: " + step.toVersion());
            }
            inputJar = outputJar;
        }
        return inputJar;
    }

    private Path downloadAppFilesPackage(WindowsUpdatePlan plan) throws IOException {
        logger.info("[WindowsUpdateExecutor] downloading Windows manifest url={}", plan.manifestUrl());
        // The local name is the last segment of the manifest URL path, or manifest.json when none
        // can be taken.
        Path manifestFile = downloadAndVerify(plan.manifestUrl(), plan.manifestMd5(), manifestDownloadFileName(plan.manifestUrl()));
        JsonObject manifest = readManifest(manifestFile);
        validateManifest(manifest, plan);

        // A manifest without appFilesPatch is handled as a release manifest with patch and
        // full-zip entries.
        if (!manifest.has("appFilesPatch")) {
            return downloadReleaseManifestPackage(plan, manifest, manifestFile);
        }

        JsonObject appFilesPatch = requiredObject(manifest, "appFilesPatch");
        String filename = requiredString(appFilesPatch, "filename");
        String md5 = requiredString(appFilesPatch, "md5");
        // Filenames are resolved against the manifest URL; a manifest at .../win/manifest.json and
        // the filename app.zip give .../win/app.zip.
        String url = resolveRelativeUrl(plan.manifestUrl(), filename);
        Path appFilesZip = downloadAndVerify(url, md5, filename);

        Path patchDir = updateDir.resolve("patch");
        Files.createDirectories(patchDir);
        // The manifest is placed at updateDir/patch/manifest.json, replacing any earlier copy,
        // beside the downloaded zip.
        Files.copy(manifestFile, patchDir.resolve("manifest.json"), StandardCopyOption.REPLACE_EXISTING);
        return appFilesZip;
    }

    /**
     * Tries a patch matching the running version first. If that patch fails, it falls back to the
     * manifest's full zip only when one is present. With no matching patch, it goes straight to
     * the full zip, which throws "Manifest field missing" if absent.
     */
    private Path downloadReleaseManifestPackage(WindowsUpdatePlan plan, JsonObject manifest, Path manifestFile) throws IOException {
        String manifestVersion = requiredString(manifest, "version");
        JsonObject selectedPatch = findPatchForCurrentVersion(manifest);
        if (selectedPatch != null) {
            try {
                return downloadReleaseManifestPatch(plan, manifest, manifestFile, selectedPatch, manifestVersion);
            } catch (IOException patchFailure) {
                if (!hasFullZip(manifest)) throw patchFailure;
                logger.warn("[WindowsUpdateExecutor] release manifest patch failed; fallback to full package. reason={}", plan.reason(), patchFailure);
            }
        }
        return downloadReleaseManifestFullPackage(plan, manifest, manifestFile);
    }

    private Path downloadReleaseManifestPatch(WindowsUpdatePlan plan,
                                             JsonObject manifest,
                                             Path manifestFile,
                                             JsonObject selectedPatch,
                                             String manifestVersion) throws IOException {
        String filename = requiredString(selectedPatch, "filename");
        String md5 = requiredString(selectedPatch, "md5");
        String url = resolveRelativeUrl(plan.manifestUrl(), filename);
        Path patchFile = downloadAndVerify(url, md5, filename);
        // The output is named after the manifest's version, not the patch entry's toVersion.
        Path outputJar = updateDir.resolve("Believe_patch_" + sanitizeVersion(manifestVersion) + ".jar");
        Files.deleteIfExists(outputJar);
        // The installed jar is located only after the patch download has succeeded.
        Path currentJar = resolveCurrentJar();
        PatchUtils.applyPatch(currentJar.toFile(), patchFile.toFile(), outputJar.toFile());
        // The manifest is copied only after the patched jar passes its check, so a failed patch
        // leaves no copied manifest.
        verifyPatchedJar(manifest, outputJar);
        copyManifestForUpdater(manifestFile);
        return outputJar;
    }

    private Path downloadReleaseManifestFullPackage(WindowsUpdatePlan plan, JsonObject manifest, Path manifestFile) throws IOException {
        JsonObject fullZip = requiredObject(requiredObject(manifest, "full"), "zip");
        String filename = requiredString(fullZip, "filename");
        String md5 = requiredString(fullZip, "md5");
        String url = resolveRelativeUrl(plan.manifestUrl(), filename);
        Path fullPackage = downloadAndVerify(url, md5, filename);
        copyManifestForUpdater(manifestFile);
        return fullPackage;
    }

    /**
     * Checks the same full.zip shape that requiredObject demands in
     * downloadReleaseManifestFullPackage, so fallback is tried only when that lookup can succeed.
     */
    private boolean hasFullZip(JsonObject manifest) {
        return manifest != null
                && manifest.has("full")
                && manifest.get("full").isJsonObject()
                && manifest.getAsJsonObject("full").has("zip")
                && manifest.getAsJsonObject("full").get("zip").isJsonObject();
    }

    private Path resolveCurrentJar() throws IOException {
        Path installDir = BelieveConfig.getInstallDir();
        if (installDir == null) throw new IOException("Install dir unavailable");
        Path currentJar = BelieveConfig.resolveInstalledJar(installDir);
        if (!Files.exists(currentJar)) throw new IOException("Current Believe.jar missing: " + currentJar);
        return currentJar;
    }

    /**
     * Gathers candidates with the single "patch" object first, then the objects of the "patches"
     * array in order. It returns the first one whose fromVersion equals BuildVersion.VERSION,
     * ignoring case, and whose toVersion is absent, blank or equal to the manifest version;
     * otherwise it returns null.
     */
    private JsonObject findPatchForCurrentVersion(JsonObject manifest) throws IOException {
        List<JsonObject> candidates = new ArrayList<>();
        if (manifest.has("patch") && !manifest.get("patch").isJsonNull() && manifest.get("patch").isJsonObject()) {
            candidates.add(manifest.getAsJsonObject("patch"));
        }
        if (manifest.has("patches") && manifest.get("patches").isJsonArray()) {
            // Array elements that are not JSON objects are skipped.
            manifest.getAsJsonArray("patches").forEach(element -> {
                if (element != null && element.isJsonObject()) candidates.add(element.getAsJsonObject());
            });
        }
        for (JsonObject patch : candidates) {
            String fromVersion = optionalString(patch, "fromVersion");
            String toVersion = optionalString(patch, "toVersion");
            // optionalString maps a blank toVersion to null, so such an entry matches any manifest
            // version.
            if (BuildVersion.VERSION.equalsIgnoreCase(fromVersion)
                    && (toVersion == null || toVersion.equalsIgnoreCase(requiredString(manifest, "version")))) {
                return patch;
            }
        }
        return null;
    }

    private void copyManifestForUpdater(Path manifestFile) throws IOException {
        Path patchDir = updateDir.resolve("patch");
        Files.createDirectories(patchDir);
        Files.copy(manifestFile, patchDir.resolve("manifest.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    private void verifyPatchedJar(JsonObject manifest, Path outputJar) throws IOException {
        // The check is optional: with no jar object or no non-blank md5, the patched jar is
        // accepted unverified.
        if (!manifest.has("jar") || !manifest.get("jar").isJsonObject()) return;
        String expectedMd5 = optionalString(manifest.getAsJsonObject("jar"), "md5");
        if (expectedMd5 == null) return;
        if (!MD5Utils.verifyFile(outputJar.toFile(), expectedMd5)) {
            Files.deleteIfExists(outputJar);
            throw new IOException("Patched jar md5 mismatch: " + outputJar.getFileName());
        }
    }

    private JsonObject readManifest(Path manifestFile) throws IOException {
        try {
            // Parse errors and JSON that is not an object both become this message, whose prefix
            // isManifestUnavailableFailure recognises.
            return JsonParser.parseString(Files.readString(manifestFile)).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Invalid app-files manifest: " + manifestFile.getFileName(), e);
        }
    }

    // True when the failure chain shows the manifest itself was unusable or unreachable.
    private boolean isManifestUnavailableFailure(Throwable failure) {
        // Walks the whole cause chain and matches by substring. The messages thrown by
        // readManifest, requiredObject, requiredString, validateReleaseManifest and
        // resolveRelativeUrl must keep these prefixes, or their failures stop triggering fallback.
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            String message = cursor.getMessage();
            if (message == null) continue;
            if (message.contains("Invalid app-files manifest")
                    || message.contains("Manifest field")
                    || message.contains("Manifest platform")
                    || message.contains("Manifest version mismatch")
                    || message.contains("Invalid manifest url")
                    || message.contains("err: 403")
                    || message.contains("err: 404")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Platform and version checks apply to every manifest; the guard, strategy and fromVersion
     * checks apply only when appFilesPatch is present, and guards then becomes mandatory.
     */
    private void validateManifest(JsonObject manifest, WindowsUpdatePlan plan) throws IOException {
        validateReleaseManifest(manifest, plan);
        if (!manifest.has("appFilesPatch")) return;

        JsonObject guards = requiredObject(manifest, "guards");
        // installerRequired is read with getAsBoolean, so it is expected to be a JSON boolean.
        if (guards.has("installerRequired") && guards.get("installerRequired").getAsBoolean()) {
            throw new IOException("Manifest requires full installer");
        }
        if (manifest.has("updateStrategy") && manifest.get("updateStrategy").isJsonObject()) {
            JsonObject updateStrategy = manifest.getAsJsonObject("updateStrategy");
            String preferred = optionalString(updateStrategy, "preferred");
            if ("FULL_INSTALL".equalsIgnoreCase(preferred)) {
                throw new IOException("Manifest prefers full installer");
            }
            // A missing or blank preferred value passes; any value other than APP_FILES, ignoring
            // case, is rejected.
            if (preferred != null && !"APP_FILES".equalsIgnoreCase(preferred)) {
                throw new IOException("Manifest preferred strategy is not app-files: " + preferred);
            }
        }

        JsonObject appFilesPatch = requiredObject(manifest, "appFilesPatch");
        String fromVersion = requiredString(appFilesPatch, "fromVersion");
        // An app-files zip is only accepted when built from the exact running version.
        if (!BuildVersion.VERSION.equalsIgnoreCase(fromVersion)) {
            throw new IOException("App-files fromVersion mismatch: " + fromVersion);
        }
        // Only checks that the fields exist and are non-blank; downloadAppFilesPackage reads them
        // again.
        requiredString(appFilesPatch, "filename");
        requiredString(appFilesPatch, "md5");
    }

    private void validateReleaseManifest(JsonObject manifest, WindowsUpdatePlan plan) throws IOException {
        // The platform must be "windows", ignoring case.
        if (!"windows".equalsIgnoreCase(requiredString(manifest, "platform"))) {
            throw new IOException("Manifest platform is not windows");
        }
        String targetVersion = requiredString(manifest, "version");
        // A null or blank target version in the plan skips the version match.
        if (plan.targetVersion() != null && !plan.targetVersion().isBlank()
                && !plan.targetVersion().equalsIgnoreCase(targetVersion)) {
            throw new IOException("Manifest version mismatch: " + targetVersion);
        }
    }

    private Path downloadFullPackage(WindowsUpdatePlan plan) throws IOException {
        if (!plan.hasFullPackage()) throw new IOException("Full package url is missing");
        return downloadAndVerify(plan.fullUrl(), plan.fullMd5());
    }

    private Path downloadAndVerify(String url, String expectedMd5) throws IOException {
        return downloadAndVerify(url, expectedMd5, null);
    }

    /**
     * A non-blank fileName is checked to stay inside updateDir and used as the local name;
     * otherwise FileDownloader picks the name. Errors while deleting a file with a bad MD5 are
     * ignored, so the MD5 error is what the caller sees.
     */
    private Path downloadAndVerify(String url, String expectedMd5, String fileName) throws IOException {
        if (url == null || url.isBlank()) throw new IOException("Download url is missing");
        if (fileName != null && !fileName.isBlank()) ensureWithinUpdateDir(fileName);
        Path downloaded = fileName == null || fileName.isBlank()
                ? FileDownloader.downloadFile(url, updateDir, progressCallback)
                : FileDownloader.downloadFile(url, updateDir, fileName, progressCallback);
        if (!MD5Utils.verifyFile(downloaded.toFile(), expectedMd5)) {
            try { Files.deleteIfExists(downloaded); } catch (IOException ignored) {}
            throw new IOException("MD5 verification failed: " + downloaded.getFileName());
        }
        return downloaded;
    }

    /**
     * Rejects names that normalise outside updateDir or onto it. For example, "../x.jar" escapes
     * the base and "." resolves to the base itself, so both fail, while "sub/x.zip" is accepted.
     */
    private void ensureWithinUpdateDir(String fileName) throws IOException {
        Path base = updateDir.toAbsolutePath().normalize();
        Path target;
        try {
            target = base.resolve(fileName).normalize();
        } catch (java.nio.file.InvalidPathException e) {
            throw new IOException("Invalid download file name: " + fileName, e);
        }
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid download file name: " + fileName);
        }
    }

    /**
     * Only the URI path is used, so ".../win/release.json?x=1" gives release.json. A null, blank
     * or unparsable URL, or a path ending in a slash, gives manifest.json.
     */
    private String manifestDownloadFileName(String manifestUrl) {
        if (manifestUrl == null || manifestUrl.isBlank()) return "manifest.json";
        try {
            String path = new URI(manifestUrl).getPath();
            if (path == null) return "manifest.json";
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            return fileName.isBlank() ? "manifest.json" : fileName;
        } catch (Exception ignored) {
            return "manifest.json";
        }
    }

    /**
     * An absent, null or non-object value all produce the same "Manifest field missing" message.
     */
    private JsonObject requiredObject(JsonObject object, String key) throws IOException {
        if (object == null || !object.has(key) || object.get(key).isJsonNull() || !object.get(key).isJsonObject()) {
            throw new IOException("Manifest field missing: " + key);
        }
        return object.getAsJsonObject(key);
    }

    /**
     * Primitive values are read through getAsString, so a numeric version such as 2 is returned as
     * "2"; blank text is rejected with its own message.
     */
    private String requiredString(JsonObject object, String key) throws IOException {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            throw new IOException("Manifest field missing: " + key);
        }
        String value = object.get(key).getAsString();
        if (value == null || value.isBlank()) {
            throw new IOException("Manifest field blank: " + key);
        }
        return value;
    }

    /**
     * Returns null for an absent, JSON-null or blank value, so callers handle a single null case.
     */
    private String optionalString(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        String value = object.get(key).getAsString();
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * A malformed base URL becomes "Invalid manifest url", which execute treats as an unavailable
     * manifest.
     */
    private String resolveRelativeUrl(String baseUrl, String filename) throws IOException {
        try {
            return new URI(baseUrl).resolve(filename).toString();
        } catch (URISyntaxException e) {
            throw new IOException("Invalid manifest url: " + baseUrl, e);
        }
    }

    /**
     * Any character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
     * "2.0/rc1" gives "2.0_rc1".
     */
    private String sanitizeVersion(String version) {
        if (version == null || version.isBlank()) return "unknown";
        return version.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
