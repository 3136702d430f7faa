/*
 * Keeps the application's per-user settings in a JSON file and finds its user directories and
 * install location. A static map guarded by one lock holds the settings. loadConfig fills the map
 * from the file, get reads and converts values, and each put or remove rewrites the whole file
 * through commit. Static initialization resolves both per-user directories before any method can
 * run. getInstallDir reads the Windows uninstall registry entries or falls back to where the
 * running code was loaded from, and getInstallerName turns a downloaded archive name into an
 * installer file name.
 */
package com.zentaria.f914.config;

import com.zentaria.f914.Main;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.silentsoft.core.util.FileUtil;
import org.silentsoft.core.util.JSONUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BelieveConfig {

    public static final boolean DEBUG;
    static {
        // The system property takes precedence and the environment variable is only its default.
        // If both are absent, parseBoolean(null) gives false, and only "true" in any letter case
        // gives true.
        String flag = System.getProperty("BELIEVE_DEBUG", System.getenv("BELIEVE_DEBUG"));
        DEBUG = Boolean.parseBoolean(flag);
    }

    public static final String SECURITY_ACCOUNT = "securityalert@im.example";

    private static final Logger logger = LoggerFactory.getLogger(BelieveConfig.class);

    /**
     * Per-user settings directory, holding Believe.config. It is created lazily by commit, not at
     * startup.
     */
    private static final Path USER_Believe_HOME;

    /**
     * Per-user local data directory. Unlike the settings directory, it is created eagerly during
     * class initialization.
     */
    private static final Path USER_Believe_LocalAppDataHOME;

    /**
     * Maps each key to a Boolean, Long or String after loadConfig, or to whatever object put
     * stored. Every read and write must hold CONFIG_LOCK, because commit serializes the whole map.
     */
    private static final Map<String, Object> config = new HashMap<>();

    private static final Object CONFIG_LOCK = new Object();

    /**
     * Anchor class whose code source location getInstallDir uses to find where the application was
     * loaded from.
     */
    private static final Class<?> clazz = Main.class;

    static {
        USER_Believe_HOME = initUserHome();
        USER_Believe_LocalAppDataHOME = initLocalAppDataUserHome();
    }

    private static Path initUserHome() {

        Path baseDir;

        if (isWindows()) {
            String appData = System.getenv("APPDATA");
            if (appData == null || appData.isBlank()) {
                throw new IllegalStateException("APPDATA is not available");
            }
            baseDir = Paths.get(appData);
        } else {
            baseDir = Paths.get(System.getProperty("user.home"));
        }
        logger.info("baseDir: {}", baseDir.toString());

        Path trustedRoot = baseDir.toAbsolutePath().normalize();
        // The resolved path must still lie under the normalized base directory. A relative name
        // containing ".." would otherwise climb out of it.
        Path resolved = trustedRoot.resolve(getUserConf()).normalize();

        if (!resolved.startsWith(trustedRoot)) {
            throw new SecurityException("Resolved path escapes trusted user directory");
        }

        return resolved;
    }

    public static Path getBelieveUserHome() {
        return USER_Believe_HOME;
    }

    /**
     * Gives the settings folder relative to the base directory chosen in initUserHome: ~/.Believe
     * on Linux and ~/Library/Application Support/Believe on macOS. Every other OS gets "Believe"
     * under APPDATA.
     */
    public static String getUserConf(){
        if(isLinux()){
            return ".Believe";
        } else if(isMac()){
            return "Library/Application Support/Believe";
        }else{
            return "Believe";
        }
    }

    public static boolean isWindows() {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.contains("windows") || osName.contains("win");
    }

    public static boolean isLinux() {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.contains("linux") || osName.contains("nix") || osName.contains("nux");
    }

    public static boolean isMac() {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.contains("mac");
    }

    public static boolean isMacArm() {
        String arch = System.getProperty("os.arch").toLowerCase();
        return isMac() && (arch.contains("aarch64") || arch.contains("arm64"));
    }

    /**
     * Branch order matters because the checks are substring matches, so Windows is tested first.
     * An unrecognized OS yields an empty string.
     */
    public static String getOSType() {
        if (isWindows()) {
            return "windows";
        } else if (isLinux()) {
            return "Linux";
        } else if (isMac()) {
            return "macos-intel";
        }else{
            return "";
        }
    }

    /**
     * Holds the lock for the whole conversion. A missing key or an unparsable number returns null,
     * while any other type mismatch throws ClassCastException. Numbers from the file are stored as
     * Long, so an Integer request goes through the Number branch and truncates. For example,
     * 3000000000 comes back as -1294967296.
     */
    public static <T>T get(String key, Class<T> type) {
        synchronized (CONFIG_LOCK) {

            Object value = config.get(key);
            if (value == null) {
                return null;
            }

            // Any non-Boolean value is parsed from its text, so "yes" or "1" become false.
            if(type==Boolean.class || type==boolean.class){
                boolean boolValue;
                if (value instanceof Boolean) {
                    boolValue = (Boolean) value;
                } else {
                    boolValue = Boolean.parseBoolean(value.toString());
                }

                if (type == Boolean.class) {
                    return type.cast(boolValue);
                }
                // Class.cast cannot be used for boolean.class, because a primitive class never
                // matches a boxed object. The unchecked cast returns the boxed value instead.
                return (T) (Boolean) boolValue;
            }

            if(type==String.class){
                return type.cast(value.toString());
            }

            if(type==Integer.class || type==int.class){

                if (value instanceof Number) {
                    return (T) (Integer) ((Number) value).intValue();
                }

                try{
                    return (T) (Integer) Integer.parseInt(value.toString());
                }catch(NumberFormatException e){
                    return null;
                }
            }

            if(type==Long.class || type==long.class){

                if (value instanceof Number) {
                    long longValue = ((Number) value).longValue();

                    if (type == Long.class) {
                        return type.cast(longValue);
                    }
                    // As with boolean, long.class cannot cast the boxed Long, so an unchecked cast
                    // is used.
                    return (T) (Long) longValue;
                }

                try{
                    long longValue = Long.parseLong(value.toString());

                    if (type == Long.class) {
                        return type.cast(longValue);
                    }
                    return (T) (Long) longValue;
                }catch(NumberFormatException e){
                    return null;
                }
            }

            if (type.isInstance(value)) {
                return type.cast(value);
            }

            throw new ClassCastException("Value for key '" + key + "' is not of type " + type.getName());
        }
    }

    /**
     * Errors are only logged. If commit throws, the new entry stays in the map while the file
     * keeps its old contents.
     */
    public static void put(String key, Object value) {
        try {
            synchronized (CONFIG_LOCK) {
                config.put(key, value);
                commit();
            }
        } catch (Exception e) {
            logger.warn("put config failed key={}", key, e);
        }
    }

    /**
     * Unlike put, a failed write is thrown to the caller, and the key is already gone from memory
     * at that point.
     */
    public static void remove(String key) throws Exception {
        synchronized (CONFIG_LOCK) {
            config.remove(key);
            commit();
        }
    }

    /** Like put, but reports whether the value reached disk. */
    public static boolean putPersisted(String key, Object value) {
        try {
            synchronized (CONFIG_LOCK) {
                config.put(key, value);
                commit();
            }
            return true;
        } catch (Exception e) {
            logger.warn("put config failed key={}", key, e);
            return false;
        }
    }

    /** Removes the keys with a single write; like remove, a failed write is passed up. */
    public static void removeAll(java.util.Collection<String> keys) throws Exception {
        synchronized (CONFIG_LOCK) {
            // The map is rewritten even when the collection is empty. A null collection throws
            // NullPointerException before anything changes.
            keys.forEach(config::remove);
            commit();
        }
    }

    /**
     * Delegates to remove and logs any failure at debug level.
     */
    public static void removeQuietly(String key) {
        try {
            remove(key);
        } catch (Exception ex) {
            logger.debug("removeQuietly failed key={}", key, ex);
        }
    }

    // Writes to a temp file first, then atomically replaces the config file.
    private static void commit() throws Exception {
        Path configPath = getBelieveUserHome().resolve("Believe.config");
        File configFile = configPath.toFile();

        // The settings directory is not created at startup, so the first write creates it here.
        if (!configFile.getParentFile().exists()) {
            configFile.getParentFile().mkdirs();
        }

        String json = JSONUtil.ObjectToString(config);

        Path tmpPath = configPath.resolveSibling("Believe.config.tmp");
        FileUtil.saveFile(tmpPath.toFile(), json);

        Files.move(tmpPath, configPath,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Replaces the whole in-memory map with the file's contents. It returns the map's toString, or
     * an empty string when the file is missing, blank or unparsable. In those three cases the map
     * is cleared, so earlier in-memory values are dropped.
     */
    public static String loadConfig() throws Exception {
        synchronized (CONFIG_LOCK) {
            Path configPath = getBelieveUserHome().resolve("Believe.config");
            File configFile = configPath.toFile();

            if (!configFile.exists()) {
                config.clear();
                return "";
            }

            String json = FileUtil.readFile(configFile);

            if (StringUtils.isBlank(json)) {
                config.clear();
                return "";
            }

            try {
                // A top-level value that is not an object makes getAsJsonObject throw, which takes
                // the same corrupt-file path as bad syntax.
                JsonObject jsonObj = JsonParser.parseString(json).getAsJsonObject();
                config.clear();

                for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
                    JsonElement el = entry.getValue();

                    if (el.isJsonPrimitive()) {
                        if (el.getAsJsonPrimitive().isBoolean()) {
                            config.put(entry.getKey(), el.getAsBoolean());
                        } else if (el.getAsJsonPrimitive().isNumber()) {
                            // Every number becomes a Long, which is why get converts from Number
                            // for both Integer and Long.
                            config.put(entry.getKey(), el.getAsLong());
                        } else if (el.getAsJsonPrimitive().isString()) {
                            config.put(entry.getKey(), el.getAsString());
                        }
                    } else {
                        // Non-primitive values are kept as their JSON text
                        config.put(entry.getKey(), el.toString());
                    }
                }

                return config.toString();

            } catch (Exception parseEx) {
                logger.error("loadConfig parse failed, fallback to empty config path={}", configPath, parseEx);

                // Moving the bad file aside lets the next commit write a fresh file. If the move
                // fails, the corrupt file stays in place and is parsed again on the next load.
                Path corruptPath = configPath.resolveSibling("Believe.config.corrupt");
                try {
                    Files.move(configPath, corruptPath, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception moveEx) {
                    logger.warn("move corrupt config failed path={}", configPath, moveEx);
                }

                config.clear();
                return "";
            }
        }
    }

    private static Path initLocalAppDataUserHome() {

        Path baseDir;

        if (isWindows()) {
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData == null || localAppData.isBlank()) {
                localAppData = System.getProperty("user.home") + "\\AppData\\Local";
            }
            baseDir = Paths.get(localAppData, "Believe");
        } else if (isMac()) {
            baseDir = Paths.get(
                    System.getProperty("user.home"),
                    "Library", "Application Support", "Believe");
        } else {
            baseDir = Paths.get(
                    System.getProperty("user.home"),
                    ".believe");
        }

        logger.info("baseDir: {}", baseDir);

        Path trustedRoot = baseDir.toAbsolutePath().normalize();

        try {
            // Any failure here aborts class initialization, because this runs from the static
            // block.
            Files.createDirectories(trustedRoot);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create user directory", e);
        }

        return trustedRoot;
    }

    public static Path getBelieveLocalAppDataUserHome() {
        return USER_Believe_LocalAppDataHOME;
    }

    /**
     * On Windows, the registry entry wins, trying the installer's app path value before
     * InstallLocation. Otherwise the directory comes from the code source. A jar resolves to its
     * parent directory, and a classes directory resolves to itself.
     */
    public static Path getInstallDir() {
        if (isWindows()) {
            String regPath = queryInnoAppPathFromRegistry("Believe");
            logger.info("isWindows-queryInnoAppPathFromRegistry: regPath:{}", regPath);

            if (regPath == null || regPath.isBlank()) {
                regPath = queryInstallLocationFromRegistry("Believe");
                logger.info("isWindows-queryInstallLocationFromRegistry: regPath:{}", regPath);
            }

            if (regPath != null && !regPath.isBlank()) {
                return Paths.get(regPath).toAbsolutePath().normalize();
            }
        }

        try {
            File location = new File(clazz.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI());

            File fileOrDir = location.getCanonicalFile();
            File dir = fileOrDir.isFile() ? fileOrDir.getParentFile() : fileOrDir;

            if (dir == null) {
                throw new IllegalStateException("Cannot determine install directory");
            }

            Path installDir = dir.toPath().normalize();

            String path = installDir.toString()
                    .replace("\\", "/")
                    .toLowerCase();

            // When running from a build output folder, null is returned instead of a path, so
            // callers must handle null.
            if (path.contains("/target/classes") ||
                    path.contains("/build/classes") ||
                    path.contains("/out/production")) {
                logger.warn("Development environment detected, fallback to user.dir");
                return null;
            }

            if (!isMac()) {
                return installDir;
            }

            // On macOS, cut the path back to the enclosing .app bundle
            String p = installDir.toString();
            // Only the first ".app" counts, and idx + 4 keeps that suffix. For example,
            // /Applications/Believe.app/Contents/app becomes /Applications/Believe.app.
            int idx = p.indexOf(".app");

            if (idx == -1) {
                return installDir;
            }

            return Paths.get(p.substring(0, idx + 4))
                    .normalize();

        } catch (Exception e) {
            // Wraps every failure above, including the IllegalStateException for a missing parent,
            // in an unchecked exception.
            throw new RuntimeException("無法取得安裝目錄", e);
        }
    }

    /** The installed jar: Contents/app/Believe.jar inside a macOS .app bundle, else INSTALL_DIR/Believe.jar. */
    public static Path resolveInstalledJar(Path installDir) {
        // Expects the bundle root that getInstallDir returns on macOS. Any other directory gets
        // Believe.jar directly inside it.
        if (isMac() && installDir.toString().endsWith(".app")) {
            return installDir.resolve("Contents/app/Believe.jar");
        }
        return installDir.resolve("Believe.jar");
    }

    public static String queryInstallLocationFromRegistry(String appName) {
        return queryRegistryValueByDisplayName(appName, "InstallLocation");
    }

    public static String queryInnoAppPathFromRegistry(String appName) {
        return queryRegistryValueByDisplayName(appName, "Inno Setup: App Path");
    }

    // Searches the uninstall keys via "reg query" for an entry whose DisplayName contains appName
    private static String queryRegistryValueByDisplayName(String appName, String targetValueName) {
        String[] roots = new String[] {
                "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                "HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                "HKLM\\Software\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
        };

        logger.info("queryRegistryValueByDisplayName: appName:{}, targetValueName:{}", appName, targetValueName);

        for (String root : roots) {
            try {
                // /s searches subkeys recursively, /f sets the search text, and /d limits matching
                // to value data. Errors are merged into the same output, and since they never
                // start with HKEY_ they do not form key blocks.
                Process process = new ProcessBuilder(
                        "reg", "query", root, "/s", "/f", appName, "/d")
                        .redirectErrorStream(true)
                        .start();

                // Reading all output before waitFor drains the pipe, so the child process cannot
                // block on a full buffer.
                String output = new String(
                        process.getInputStream().readAllBytes(),
                        Charset.forName("MS950")
                );

                process.waitFor();

                String[] lines = output.split("\\r?\\n");

                // The output is a series of key blocks. These three fields describe the block
                // currently being read, and they are reset at each new key line.
                String currentKey = null;
                String currentDisplayName = null;
                String currentTargetValue = null;

                for (String rawLine : lines) {
                    String line = rawLine.trim();
                    logger.info("queryRegistryValueByDisplayName: line:{}", line);

                    if (line.isEmpty()) {
                        continue;
                    }

                    // A new key header closes the previous block, which is checked before its
                    // state is discarded. The search text is matched case-insensitively against
                    // DisplayName.
                    if (line.startsWith("HKEY_")) {
                        if (currentDisplayName != null &&
                                currentDisplayName.toLowerCase().contains(appName.toLowerCase()) &&
                                currentTargetValue != null && !currentTargetValue.isBlank()) {
                            logger.info("matched registry key: {}, displayName: {}, {}={}",
                                    currentKey, currentDisplayName, targetValueName, currentTargetValue);
                            return currentTargetValue.trim();
                        }

                        currentKey = line;
                        currentDisplayName = null;
                        currentTargetValue = null;
                        continue;
                    }

                    if (line.startsWith("DisplayName")) {
                        currentDisplayName = extractRegistryValue(line);
                        logger.info("DisplayName: {}", currentDisplayName);
                        continue;
                    }
                    else if (line.startsWith(targetValueName)) {
                        currentTargetValue = extractRegistryValue(line);
                        logger.info("{}: {}", targetValueName, currentTargetValue);
                    }
                }

                // The last block has no following header, so it is checked once more after the
                // loop.
                if (currentDisplayName != null &&
                        currentDisplayName.toLowerCase().contains(appName.toLowerCase()) &&
                        currentTargetValue != null && !currentTargetValue.isBlank()) {
                    logger.info("matched registry key: {}, displayName: {}, {}={}",
                            currentKey, currentDisplayName, targetValueName, currentTargetValue);
                    return currentTargetValue.trim();
                }

            } catch (Exception e) {
                logger.error("queryRegistryValueByDisplayName error, root={}", root, e);
            }
        }

        return null;
    }

    // Returns the data part of a "Name    REG_TYPE    Data" line
    private static String extractRegistryValue(String line) {
        if (line == null) {
            return null;
        }

        line = line.trim();

        int idx = line.indexOf("REG_");
        if (idx == -1) {
            return null;
        }

        String afterType = line.substring(idx);
        int spaceIdx = afterType.indexOf(" ");
        if (spaceIdx == -1) {
            return null;
        }

        String value = afterType.substring(spaceIdx).trim();
        return value.isEmpty() ? null : value;
    }

    public static String getInstallerName(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("path 不能為空");
        }

        String fileName = path;

        // Both separator styles are handled, so "dl\Believe-1.2-windows.zip" and
        // "dl/Believe-1.2-windows.zip" both reduce to the bare file name.
        int lastSlash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if (lastSlash >= 0) {
            fileName = fileName.substring(lastSlash + 1);
        }

        // The platform-specific suffixes must be checked before the generic ".zip" branch, which
        // would otherwise catch them. For example, Believe-1.2-windows.zip becomes
        // Believe-1.2.exe.
        if (fileName.endsWith("-windows.zip")) {
            return fileName.substring(0, fileName.length() - "-windows.zip".length()) + ".exe";
        }

        if (fileName.endsWith("-macos-intel.zip")) {
            return fileName.substring(0,
                    fileName.length() - "-macos-intel.zip".length()
            ) + ".dmg";
        }

        if (fileName.endsWith("-mac-m.zip")) {
            return fileName.substring(0,
                    fileName.length() - "-mac-m.zip".length()
            ) + ".dmg";
        }

        if (fileName.endsWith("-linux.zip")) {
            return fileName.substring(0,
                    fileName.length() - "-linux.zip".length()
            ) + ".deb";
        }

        // An archive without a platform suffix is named for the current OS. On an unrecognized OS
        // only the extension is removed.
        if (fileName.endsWith(".zip")) {
            String baseName = fileName.substring(0, fileName.length() - ".zip".length());

            if (isWindows()) {
                return baseName + ".exe";
            }

            if (isMac()) {
                return baseName + ".dmg";
            }

            if (isLinux()) {
                return baseName + ".deb";
            }

            return baseName;
        }
        // Names that are not zip archives are returned unchanged, apart from dropping the
        // directory part.
        return fileName;
    }
}
