/*
 * Runs a local helper executable as a child process and trades one JSON line per request over its
 * stdin and stdout, taking the first JSON-object line it prints as the response. ensureStarted
 * launches the helper lazily on the first send and reuses it while it stays alive; on a recognised
 * transport failure send tears it down and retries once on a fresh process. resolveHelperPath
 * finds the executable by trying environment variables, an enclosing .app bundle, the user home
 * and working-directory paths in a fixed order, and records why the search failed in
 * unsupportedReason. The public instance methods are synchronized, so requests on one client go
 * over the single pipe one at a time; static helpers read typed values out of responses.
 */
package com.zentaria.f914.sip.runtime.bridge;

import com.zentaria.f914.config.BelieveConfig;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacSipBridgeClient {
    private static final Logger logger = LoggerFactory.getLogger(MacSipBridgeClient.class);

    private static final Gson GSON = new Gson();

    private static final String ENV_HELPER_PATH = "BELIEVE_SIP_MAC_HELPER";
    private static final String ENV_HELPER_ARGS = "BELIEVE_SIP_MAC_HELPER_ARGS";
    private static final String ENV_RUNTIME_DIR = "BELIEVE_SIP_MAC_RUNTIME_DIR";
    private static final String ENV_SDK_ROOT = "BELIEVE_LINPHONE_MAC_SDK_ROOT";

    /**
     * The process and its two streams are set together by ensureStarted and cleared together by
     * resetProcess.
     */
    private Process process;
    private BufferedWriter writer;
    private BufferedReader reader;
    /**
     * Rewritten by every resolveHelperPath run: null when a helper was found, otherwise the text
     * explaining why the lookup failed.
     */
    private String unsupportedReason;

    /**
     * Repeats the full search on each call, so a helper that appears on disk later is found.
     */
    public synchronized boolean isAvailable() {
        return resolveHelperPath() != null;
    }

    /**
     * Calls resolveHelperPath only to refresh unsupportedReason, so this returns null while a
     * helper is currently found.
     */
    public synchronized String getUnavailableReason() {
        resolveHelperPath();
        return unsupportedReason;
    }

    /**
     * Retries at most once and only for failures shouldRetry recognises; an exception from the
     * second attempt propagates as is.
     */
    public synchronized HelperBridgeResponse send(HelperBridgeRequest request) throws IOException {
        try {
            return sendOnce(request);
        } catch (IOException first) {
            if (!shouldRetry(first)) {
                throw first;
            }
            logger.warn("macOS SIP helper transport failed, restarting helper and retrying once: {}", first.getMessage());
            // Dropping the old process first makes ensureStarted in the second sendOnce launch a
            // new helper instead of reusing the broken pipe.
            resetProcess();
            return sendOnce(request);
        }
    }

    /**
     * Writes the request as a single line, then reads lines until one starts with { and ends with
     * }, skipping blank lines and any other text the helper prints on stdout; a reply spread over
     * several lines would therefore be skipped, not parsed.
     */
    private HelperBridgeResponse sendOnce(HelperBridgeRequest request) throws IOException {
        ensureStarted();
        String json = GSON.toJson(request);
        writer.write(json);
        writer.newLine();
        writer.flush();

        // Bounds how much non-JSON output is read: after 50 lines without a JSON object the helper
        // is reset and the call fails instead of looping on.
        int maxReadLines = 50;
        for (int i = 0; i < maxReadLines; i++) {
            String line = reader.readLine();
            // The texts of these exceptions are matched by shouldRetry, so rewording them changes
            // whether send retries.
            if (line == null) {
                if (process != null && !process.isAlive()) {
                    throw new IOException("macOS SIP helper exited before responding (exitCode=" + process.exitValue() + ")");
                }
                throw new IOException("macOS SIP helper returned EOF");
            }
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
                logger.debug("Skip non-JSON helper output: {}", trimmed);
                continue;
            }
            // A malformed object makes Gson throw JsonSyntaxException, which is not an IOException
            // and so escapes send without a retry.
            HelperBridgeResponse response = GSON.fromJson(trimmed, HelperBridgeResponse.class);
            if (response == null) {
                throw new IOException("macOS SIP helper response was not valid JSON");
            }
            return response;
        }
        // Because the process is cleared here, shouldRetry sees neither a matching message nor a
        // dead process, so send rethrows this failure without retrying.
        resetProcess();
        throw new IOException("macOS SIP helper did not return a JSON response");
    }

    /**
     * Matches lowercase substrings of the message against the texts sendOnce throws and the pipe
     * errors a write to a closed helper can raise, or retries whenever the current process has
     * died. Example: "macOS SIP helper returned EOF" lowercases to contain "returned eof".
     */
    private boolean shouldRetry(IOException error) {
        if (error == null) {
            return false;
        }
        String msg = StringUtils.defaultString(error.getMessage()).toLowerCase();
        return msg.contains("returned eof")
            || msg.contains("returned an empty response")
            || msg.contains("exited before responding")
            || msg.contains("broken pipe")
            || msg.contains("stream closed")
            || (process != null && !process.isAlive());
    }

    /**
     * Closes both streams, ignoring errors, and asks a live process to stop with destroy without
     * waiting for it to exit; clearing all three fields makes the next ensureStarted launch anew.
     */
    private void resetProcess() {
        closeQuietly(writer);
        closeQuietly(reader);
        writer = null;
        reader = null;
        if (process != null) {
            if (process.isAlive()) {
                process.destroy();
            }
            process = null;
        }
    }

    private void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns at once while the process is alive; otherwise resolves the helper, builds its
     * command line and environment, and opens UTF-8 line streams over its stdin and stdout.
     */
    private void ensureStarted() throws IOException {
        if (process != null && process.isAlive()) {
            return;
        }

        Path helperPath = resolveHelperPath();
        if (helperPath == null) {
            // getUnavailableReason reruns the search, so the message describes the state that just
            // failed.
            throw new IOException(getUnavailableReason());
        }

        ProcessBuilder processBuilder = new ProcessBuilder(helperPath.toString());

        // Arguments are split on runs of whitespace after trimming, with no quote handling: a "b
        // c" becomes the three arguments a, "b and c".
        String extraArgs = System.getenv(ENV_HELPER_ARGS);
        if (StringUtils.isNotBlank(extraArgs)) {
            for (String arg : extraArgs.trim().split("\\s+")) {
                processBuilder.command().add(arg);
            }
        }

        // A found SDK root is handed to the helper in the same environment variable, and its
        // linphone-sdk/macos/Frameworks directory, if present, becomes DYLD_FRAMEWORK_PATH for the
        // dynamic loader.
        Path sdkRoot = resolveSdkRoot(helperPath);
        if (sdkRoot != null) {
            processBuilder.environment().put(ENV_SDK_ROOT, sdkRoot.toString());
            Path frameworksDir = sdkRoot.resolve("linphone-sdk").resolve("macos").resolve("Frameworks");
            if (Files.isDirectory(frameworksDir)) {
                processBuilder.environment().put("DYLD_FRAMEWORK_PATH", frameworksDir.toString());
            }
        }

        // Stderr goes straight to this JVM's stderr instead of into reader, so helper diagnostics
        // there never reach the JSON reading loop.
        processBuilder.redirectErrorStream(false);
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
        // Starts the helper in its own directory, so relative paths it opens resolve there.
        processBuilder.directory(helperPath.getParent().toFile());

        logger.info("Starting macOS SIP helper: {}", processBuilder.command());
        process = processBuilder.start();
        writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Returns the first executable in a fixed priority order, and each environment branch is
     * final: if BELIEVE_SIP_MAC_HELPER is set, or else BELIEVE_SIP_MAC_RUNTIME_DIR, a bad value
     * returns null without trying any later location.
     */
    private Path resolveHelperPath() {
        String envPath = System.getenv(ENV_HELPER_PATH);
        if (StringUtils.isNotBlank(envPath)) {
            Path path = Path.of(envPath).toAbsolutePath().normalize();
            if (Files.isExecutable(path)) {
                unsupportedReason = null;
                return path;
            }
            unsupportedReason = "BELIEVE_SIP_MAC_HELPER is set but not executable: " + path;
            return null;
        }

        String runtimeDirValue = System.getenv(ENV_RUNTIME_DIR);
        if (StringUtils.isNotBlank(runtimeDirValue)) {
            Path envRuntimeHelperPath = resolveRuntimeHelperPath(runtimeDirValue);
            if (envRuntimeHelperPath != null) {
                unsupportedReason = null;
                return envRuntimeHelperPath;
            }
            return null;
        }

        // Reached only when neither environment variable is set; the order from here is the .app
        // bundle, the user-home install, the architecture-specific prebuilt, the workspace release
        // build, then the plain prebuilt.
        Path bundledHelperPath = resolveBundledHelperPath();
        if (bundledHelperPath != null && Files.isExecutable(bundledHelperPath)) {
            unsupportedReason = null;
            return bundledHelperPath;
        }

        Path configuredPath = BelieveConfig.getBelieveUserHome()
            .resolve("sip")
            .resolve("mac")
            .resolve("believe-sip-helper");
        if (Files.isExecutable(configuredPath)) {
            unsupportedReason = null;
            return configuredPath;
        }

        // On a non-Intel runtime this is the same path as the plain prebuilt checked last, so that
        // final check can only succeed on an Intel runtime whose prebuilt-x86_64 helper is
        // missing.
        Path archSpecificPrebuiltHelperPath = resolveArchSpecificPrebuiltHelperPath();
        if (archSpecificPrebuiltHelperPath != null) {
            unsupportedReason = null;
            return archSpecificPrebuiltHelperPath;
        }

        // Relative to the JVM working directory, user.dir, or "." when that property is unset.
        Path workspaceHelperPath = Paths.get(System.getProperty("user.dir", "."))
            .resolve("tools")
            .resolve("sip-mac-helper")
            .resolve(".build")
            .resolve("release")
            .resolve("believe-sip-helper")
            .toAbsolutePath()
            .normalize();
        if (Files.isExecutable(workspaceHelperPath)) {
            unsupportedReason = null;
            return workspaceHelperPath;
        }

        Path prebuiltHelperPath = Paths.get(System.getProperty("user.dir", "."))
            .resolve("tools")
            .resolve("sip-mac-helper")
            .resolve("prebuilt")
            .resolve("believe-sip-helper")
            .toAbsolutePath()
            .normalize();
        if (Files.isExecutable(prebuiltHelperPath)) {
            unsupportedReason = null;
            return prebuiltHelperPath;
        }

        unsupportedReason = "No macOS SIP helper configured. Set BELIEVE_SIP_MAC_HELPER, set BELIEVE_SIP_MAC_RUNTIME_DIR, install a helper at "
            + configuredPath
            + ", provide tools/sip-mac-helper/prebuilt-x86_64/believe-sip-helper for Intel Mac, or provide tools/sip-mac-helper/prebuilt/believe-sip-helper, or build tools/sip-mac-helper/.build/release/believe-sip-helper";
        return null;
    }

    /**
     * Expects believe-sip-helper directly inside the given directory; on failure it records its
     * own reason, which resolveHelperPath keeps when returning null.
     */
    private Path resolveRuntimeHelperPath(String runtimeDirValue) {
        Path runtimeDir = Path.of(runtimeDirValue).toAbsolutePath().normalize();
        Path helperPath = runtimeDir.resolve("believe-sip-helper");
        if (Files.isExecutable(helperPath)) {
            return helperPath;
        }
        unsupportedReason = "BELIEVE_SIP_MAC_RUNTIME_DIR is set but believe-sip-helper is not executable: " + helperPath;
        return null;
    }

    /**
     * Chooses prebuilt-x86_64 on an Intel runtime and prebuilt otherwise, under
     * tools/sip-mac-helper in the working directory.
     */
    private Path resolveArchSpecificPrebuiltHelperPath() {
        Path sipHelperDir = Paths.get(System.getProperty("user.dir", "."))
            .resolve("tools")
            .resolve("sip-mac-helper")
            .toAbsolutePath()
            .normalize();
        String prebuiltDirName = isX86MacRuntime() ? "prebuilt-x86_64" : "prebuilt";
        Path helperPath = sipHelperDir
            .resolve(prebuiltDirName)
            .resolve("believe-sip-helper");
        if (Files.isExecutable(helperPath)) {
            return helperPath;
        }
        return null;
    }

    /**
     * Reads the architecture the JVM reports; x86_64 or amd64 anywhere in it, ignoring case,
     * counts as Intel.
     */
    private boolean isX86MacRuntime() {
        String arch = StringUtils.defaultString(System.getProperty("os.arch")).toLowerCase();
        return arch.contains("x86_64") || arch.contains("amd64");
    }

    /**
     * An explicit BELIEVE_LINPHONE_MAC_SDK_ROOT is used only if it names an existing directory;
     * otherwise the first existing .sdk/current directory among the candidates wins, or null if
     * none exists.
     */
    private Path resolveSdkRoot(Path helperPath) {
        String envSdkRoot = System.getenv(ENV_SDK_ROOT);
        if (StringUtils.isNotBlank(envSdkRoot)) {
            Path sdkRoot = Path.of(envSdkRoot).toAbsolutePath().normalize();
            if (Files.isDirectory(sdkRoot)) {
                return sdkRoot;
            }
        }
        if (helperPath == null) {
            return null;
        }
        Path helperDir = helperPath.getParent();
        if (helperDir == null) {
            return null;
        }

        // Example: a helper at /x/a/b/helper gives /x/a/b/.sdk/current, /x/a/.sdk/current,
        // /x/.sdk/current, then tools/sip-mac-helper/.sdk/current under the working directory.
        Path[] candidates = new Path[] {
            helperDir.resolve(".sdk").resolve("current"),
            helperDir.getParent() != null ? helperDir.getParent().resolve(".sdk").resolve("current") : null,
            helperDir.resolve("..").resolve("..").resolve(".sdk").resolve("current").normalize(),
            Paths.get(System.getProperty("user.dir", "."))
                .resolve("tools")
                .resolve("sip-mac-helper")
                .resolve(".sdk")
                .resolve("current")
                .toAbsolutePath()
                .normalize()
        };
        for (Path candidate : candidates) {
            if (candidate != null && Files.isDirectory(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Looks inside the enclosing .app bundle, trying the Contents/app, Contents/Resources, app and
     * bare sip/mac locations in that order; null when no bundle encloses the code.
     */
    private Path resolveBundledHelperPath() {
        Path appRoot = resolveAppRoot();
        if (appRoot == null) {
            return null;
        }
        Path[] candidates = new Path[] {
            appRoot.resolve("Contents").resolve("app").resolve("sip").resolve("mac").resolve("believe-sip-helper"),
            appRoot.resolve("Contents").resolve("Resources").resolve("sip").resolve("mac").resolve("believe-sip-helper"),
            appRoot.resolve("app").resolve("sip").resolve("mac").resolve("believe-sip-helper"),
            appRoot.resolve("sip").resolve("mac").resolve("believe-sip-helper")
        };
        for (Path candidate : candidates) {
            if (Files.isExecutable(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Starts from the jar or class directory this class was loaded from; outside a bundle the walk
     * reaches the filesystem root and returns null, and URI conversion failures caught below also
     * yield null.
     */
    private Path resolveAppRoot() {
        try {
            URL location = MacSipBridgeClient.class.getProtectionDomain().getCodeSource().getLocation();
            if (location == null) {
                return null;
            }
            Path codeSourcePath = Paths.get(location.toURI()).toAbsolutePath().normalize();
            // Walk up from the code source until an enclosing ".app" bundle is found.
            for (Path current = codeSourcePath; current != null; current = current.getParent()) {
                // The root has no file name, so it counts as an empty name and never matches.
                String fileName = current.getFileName() != null ? current.getFileName().toString() : "";
                if (fileName.endsWith(".app")) {
                    return current;
                }
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            logger.debug("Unable to resolve macOS app root for bundled SIP helper", e);
        }
        return null;
    }

    /**
     * Accepts a JSON boolean or its string form; anything else, including a missing key, a null
     * response or the number 1, reads as false, while the string "TRUE" is true because
     * parseBoolean ignores case.
     */
    public static boolean readBoolean(HelperBridgeResponse response, String key) {
        Object value = response != null && response.getPayload() != null ? response.getPayload().get(key) : null;
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return false;
    }

    /**
     * Returns null only when the response, payload or value is missing; any other value is
     * stringified, so a number that Gson's default parsing put into the map as a Double comes back
     * as text such as "3.0".
     */
    public static String readString(HelperBridgeResponse response, String key) {
        Object value = response != null && response.getPayload() != null ? response.getPayload().get(key) : null;
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Prefers the response's top-level error if not blank, then a payload "error" entry, which
     * reads as "null" when that key maps to null, then the caller's fallback.
     */
    public static String describeFailure(HelperBridgeResponse response, String fallback) {
        if (response == null) {
            return fallback;
        }
        if (StringUtils.isNotBlank(response.getError())) {
            return response.getError();
        }
        Map<String, Object> payload = response.getPayload();
        if (payload != null && payload.containsKey("error")) {
            return String.valueOf(payload.get("error"));
        }
        return fallback;
    }
}
