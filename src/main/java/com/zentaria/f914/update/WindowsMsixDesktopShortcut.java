/*
 * Puts a desktop shortcut to the app's execution alias under LOCALAPPDATA\Microsoft\WindowsApps.
 * ensureShortcut first copies the bundled icon to LOCALAPPDATA\Believe\shortcut\Believe.ico. That
 * order matters, because the script refuses to run unless the icon file exists at that exact path.
 * It then runs a fixed PowerShell script passed with -EncodedCommand and waits up to 30 seconds.
 * Every failure is logged and returned as false, never thrown.
 */
package com.zentaria.f914.update;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WindowsMsixDesktopShortcut {
  private static final Logger logger = LoggerFactory.getLogger(WindowsMsixDesktopShortcut.class);
  private static final Duration COMMAND_TIMEOUT = Duration.ofSeconds(30);
  private static final String ICON_RESOURCE = "/icon.ico";
  /**
   * Must match the icon path that buildShortcutScript joins under LOCALAPPDATA.
   */
  private static final Path ICON_RELATIVE_PATH = Path.of("Believe", "shortcut", "Believe.ico");

  private WindowsMsixDesktopShortcut() {}

  public static boolean ensureShortcut() {
    try {
      if (installShortcutIcon().isEmpty()) {
        return false;
      }

      String script = buildShortcutScript();
      // SystemRoot may be unset; buildPowerShellCommand falls back to a default root.
      List<String> command = buildPowerShellCommand(System.getenv("SystemRoot"), script);
      // All output, stderr included, is discarded, so an unread pipe cannot fill and stall the
      // child.
      Process process =
          new ProcessBuilder(command)
              .redirectErrorStream(true)
              .redirectOutput(ProcessBuilder.Redirect.DISCARD)
              .start();
      // On timeout the process is killed and the result is false; only exit code 0 counts as
      // success.
      if (!process.waitFor(COMMAND_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
        process.destroyForcibly();
        logger.warn("Timed out creating the MSIX desktop shortcut");
        return false;
      }
      if (process.exitValue() == 0) {
        return true;
      }
      logger.warn("MSIX desktop shortcut command failed with exit code {}", process.exitValue());
      return false;
    } catch (Throwable t) {
      logger.warn("Unable to create the MSIX desktop shortcut", t);
      return false;
    }
  }

  static Optional<Path> installShortcutIcon() {
    String localAppData = System.getenv("LOCALAPPDATA");
    if (localAppData == null || localAppData.isBlank()) {
      logger.warn("LOCALAPPDATA is unavailable for the MSIX shortcut icon");
      return Optional.empty();
    }

    try {
      // The icon is overwritten on every call because of REPLACE_EXISTING.
      Path iconPath = Path.of(localAppData).resolve(ICON_RELATIVE_PATH).toAbsolutePath().normalize();
      Files.createDirectories(iconPath.getParent());
      try (InputStream input = WindowsMsixDesktopShortcut.class.getResourceAsStream(ICON_RESOURCE)) {
        if (input == null) {
          logger.warn("MSIX shortcut icon resource is missing: {}", ICON_RESOURCE);
          return Optional.empty();
        }
        Files.copy(input, iconPath, StandardCopyOption.REPLACE_EXISTING);
      }
      return Optional.of(iconPath);
    } catch (Exception e) {
      logger.warn("Unable to install the MSIX shortcut icon", e);
      return Optional.empty();
    }
  }

  /**
   * With ErrorActionPreference Stop, any error or throw ends the script with a nonzero exit code.
   * Saving to the same .lnk name replaces an earlier shortcut, and ",0" selects the first icon in
   * the file.
   */
  static String buildShortcutScript() {
    return """
        $ErrorActionPreference='Stop'
        $desktop=[Environment]::GetFolderPath([Environment+SpecialFolder]::DesktopDirectory)
        if ([string]::IsNullOrWhiteSpace($desktop)) { throw 'Desktop directory is unavailable' }
        $target=Join-Path $env:LOCALAPPDATA 'Microsoft\\WindowsApps\\ZentariaBelieve.exe'
        $icon=Join-Path $env:LOCALAPPDATA 'Believe\\shortcut\\Believe.ico'
        if (-not (Test-Path -LiteralPath $icon -PathType Leaf)) { throw 'Shortcut icon is unavailable' }
        $shortcutPath=Join-Path $desktop '相信Believe.lnk'
        $shell=New-Object -ComObject WScript.Shell
        $shortcut=$shell.CreateShortcut($shortcutPath)
        $shortcut.TargetPath=$target
        $shortcut.WorkingDirectory=Split-Path -Parent $target
        $shortcut.Description='相信Believe'
        $shortcut.IconLocation=$icon + ',0'
        $shortcut.Save()
        """;
  }

  static List<String> buildPowerShellCommand(String systemRoot, String script) {
    String root = systemRoot == null || systemRoot.isBlank() ? "C:\\Windows" : systemRoot;
    // -EncodedCommand takes Base64 of UTF-16LE text. Encoding this way avoids quoting the
    // multi-line script on the command line and keeps the non-ASCII shortcut name intact.
    String encoded =
        Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
    return List.of(
        root + "\\System32\\WindowsPowerShell\\v1.0\\powershell.exe",
        "-NoProfile",
        "-NonInteractive",
        "-ExecutionPolicy",
        "Bypass",
        "-EncodedCommand",
        encoded);
  }
}
