/*
 * Chooses the location provider for the running system. The native-backed provider is returned
 * only when four things hold: the feature flag is on, the OS name contains "win" or "mac", the
 * application directory resolves, and the fixed-name library under native/location passes the
 * ownership checks and loads. Every other case returns a provider that fails each request with
 * UNAVAILABLE. sharedDefault builds one instance lazily, while createDefault builds a new one,
 * with its own scheduler thread, on each call. create takes the OS name, loader and backend
 * factory as parameters, so each branch can be driven directly.
 */
package com.zentaria.f914.browser.attendance.location;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Selects the location provider for the current operating system.
 * Native loading uses a fixed library name and is unavailable outside Windows/macOS.
 */
public final class DesktopLocationProviders {
    /**
     * When the property is absent the feature counts as enabled. Boolean.parseBoolean turns any
     * value other than a case-insensitive "true" into false, which disables it.
     */
    static final String FEATURE_FLAG = "believe.attendance.nativeLocation.enabled";

    private DesktopLocationProviders() {
    }

    /**
     * The JVM initializes this holder on the first sharedDefault call, under its
     * class-initialization lock, so the library lookup and load happen at most once.
     */
    private static final class SharedHolder {
        private static final DesktopLocationProvider INSTANCE = createDefault();
    }

    public static DesktopLocationProvider sharedDefault() {
        return SharedHolder.INSTANCE;
    }

    public static DesktopLocationProvider createDefault() {
        boolean enabled = Boolean.parseBoolean(System.getProperty(FEATURE_FLAG, "true"));
        return create(
                System.getProperty("os.name", ""),
                enabled,
                resolveApplicationAppDirectory(),
                DesktopLocationProviders::loadFixedLibrary,
                JniNativeLocationBackend::new);
    }

    static DesktopLocationProvider create(
            String osName,
            boolean enabled,
            Path applicationAppDirectory,
            NativeLibraryLoader libraryLoader,
            Supplier<NativeLocationBackend> backendFactory) {
        if (!enabled || !isSupported(osName) || applicationAppDirectory == null) {
            return new UnavailableDesktopLocationProvider(DesktopLocationResult.ErrorCode.UNAVAILABLE);
        }

        Path library = resolveLibraryPath(osName, applicationAppDirectory);
        Path applicationOwnedLibrary = resolveApplicationOwnedLibrary(applicationAppDirectory, library);
        if (applicationOwnedLibrary == null || !libraryLoader.load(applicationOwnedLibrary)) {
            return new UnavailableDesktopLocationProvider(DesktopLocationResult.ErrorCode.UNAVAILABLE);
        }

        // The scheduler thread is a daemon, so pending deadline timers do not keep the JVM running
        // at exit.
        return new NativeDesktopLocationProvider(
                backendFactory.get(),
                Clock.systemUTC(),
                Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "attendance-native-location");
                    thread.setDaemon(true);
                    return thread;
                }));
    }

    /**
     * Returns null for an unsupported OS or a missing directory. For example, an app directory of
     * /opt/app on macOS yields /opt/app/native/location/libbelieve_location.dylib. The startsWith
     * check rejects any result that normalization has moved outside the directory.
     */
    static Path resolveLibraryPath(String osName, Path applicationAppDirectory) {
        if (!isSupported(osName) || applicationAppDirectory == null) {
            return null;
        }
        Path appDirectory = applicationAppDirectory.toAbsolutePath().normalize();
        String filename = isWindows(osName) ? "believe_location.dll" : "libbelieve_location.dylib";
        Path library = appDirectory.resolve("native/location").resolve(filename).normalize();
        return library.startsWith(appDirectory) ? library : null;
    }

    /**
     * Returns null for a symbolic link, for a file whose real path lies outside the real app
     * directory, for something that is not a regular file, or on any I/O error. A path that does
     * not exist yet is returned unchanged, and loadFixedLibrary's regular-file check then makes
     * the load fail.
     */
    private static Path resolveApplicationOwnedLibrary(Path applicationAppDirectory, Path library) {
        if (applicationAppDirectory == null || library == null || Files.isSymbolicLink(library)) {
            return null;
        }
        if (!Files.exists(library, LinkOption.NOFOLLOW_LINKS)) {
            return library;
        }
        try {
            final Path realApplicationDirectory = applicationAppDirectory.toRealPath();
            final Path realLibrary = library.toRealPath(LinkOption.NOFOLLOW_LINKS);
            return Files.isRegularFile(realLibrary, LinkOption.NOFOLLOW_LINKS)
                    && realLibrary.startsWith(realApplicationDirectory)
                    ? realLibrary
                    : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reports failure as false instead of throwing, so a missing file or a load error such as
     * UnsatisfiedLinkError leads create to fall back to the unavailable provider.
     */
    private static boolean loadFixedLibrary(Path library) {
        if (!Files.isRegularFile(library)) {
            return false;
        }
        try {
            // Application ownership is validated before loading. The code source points to this application's app directory.
            System.load(library.toString());
            return true;
        } catch (RuntimeException | Error exception) {
            return false;
        }
    }

    /**
     * When the code source is a jar file, its parent directory is used; when classes run from a
     * directory, that directory itself is used. Any failure, such as a null code source, returns
     * null, and create then returns the unavailable provider.
     */
    private static Path resolveApplicationAppDirectory() {
        try {
            URI source = DesktopLocationProviders.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path codeSource = Path.of(source).toAbsolutePath().normalize();
            return Files.isDirectory(codeSource) ? codeSource : codeSource.getParent();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Matching is a substring test on the lower-cased name, so "Windows 11" and "Mac OS X" both
     * match. A null name is treated as empty and is therefore unsupported.
     */
    private static boolean isSupported(String osName) {
        return isWindows(osName) || normalize(osName).contains("mac");
    }

    private static boolean isWindows(String osName) {
        return normalize(osName).contains("win");
    }

    private static String normalize(String value) {
        return Objects.requireNonNullElse(value, "").toLowerCase(Locale.ROOT);
    }

    @FunctionalInterface
    interface NativeLibraryLoader {
        boolean load(Path library);
    }
}
