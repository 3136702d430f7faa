/*
 * Finds and runs the silent uninstaller of a legacy Believe install on Windows. findUninstaller
 * asks the registry reader for an install directory under two HKLM uninstall keys, checking the
 * native key first and then the WOW6432Node key. It returns the first existing unins000.exe inside
 * one of them. runUninstaller checks that path again before passing it to the launcher. By default
 * the launcher starts the file elevated through ShellExecuteEx and blocks until it exits. The
 * package-private constructor lets both steps be replaced by the two functional interfaces at the
 * bottom.
 */
package com.zentaria.f914.update;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShellAPI;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WindowsLegacyBelieveInstall {
  private static final Logger logger = LoggerFactory.getLogger(WindowsLegacyBelieveInstall.class);

  /**
   * Tried first by findUninstaller; an install found here wins over one under UNINSTALL_KEY_32.
   */
  static final String UNINSTALL_KEY_64 =
      "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{3D67B8AB-85A7-451F-91EE-DEF37FCE1809}_is1";
  /**
   * Same entry under the WOW6432Node branch, where the registry keeps 32-bit uninstall entries;
   * only consulted when the first key yields no uninstaller.
   */
  static final String UNINSTALL_KEY_32 =
      "SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{3D67B8AB-85A7-451F-91EE-DEF37FCE1809}_is1";
  /**
   * Passed to the launcher as one parameter string, so all three switches reach the uninstaller
   * together.
   */
  static final String SILENT_UNINSTALL_PARAMETERS = "/VERYSILENT /SUPPRESSMSGBOXES /NORESTART";

  private static final String INSTALL_LOCATION = "InstallLocation";
  private static final String UNINSTALLER_FILE_NAME = "unins000.exe";

  private final RegistryReader registryReader;
  private final ElevatedProcessLauncher processLauncher;

  /**
   * Wires in the static registry and ShellExecuteEx implementations.
   */
  public WindowsLegacyBelieveInstall() {
    this(
        WindowsLegacyBelieveInstall::readInstallLocation,
        WindowsLegacyBelieveInstall::launchElevatedAndWait);
  }

  WindowsLegacyBelieveInstall(
      RegistryReader registryReader, ElevatedProcessLauncher processLauncher) {
    this.registryReader = registryReader;
    this.processLauncher = processLauncher;
  }

  public Optional<Path> findUninstaller() {
    // Any Throwable from one key is logged and the loop moves on, so a failure reading the first
    // key still lets the second be tried; empty only when neither key leads to an existing file.
    for (String key : List.of(UNINSTALL_KEY_64, UNINSTALL_KEY_32)) {
      try {
        Optional<String> installLocation = registryReader.readInstallLocation(key);
        if (installLocation.isEmpty()) {
          continue;
        }
        Optional<Path> uninstaller = resolveFixedUninstaller(installLocation.get());
        if (uninstaller.isPresent()) {
          return uninstaller;
        }
      } catch (Throwable t) {
        logger.warn("Unable to inspect legacy Believe uninstall key: {}", key, t);
      }
    }
    return Optional.empty();
  }

  /**
   * True only when the launcher reports success; a rejected path or any thrown error gives false.
   */
  boolean runUninstaller(Path uninstaller) {
    // A root path has a null file name; the name check ignores case, so C:\App\UNINS000.EXE
    // passes, but the file must still exist as a regular file at call time.
    if (uninstaller == null
        || uninstaller.getFileName() == null
        || !UNINSTALLER_FILE_NAME.equalsIgnoreCase(uninstaller.getFileName().toString())
        || !Files.isRegularFile(uninstaller)) {
      logger.warn("Refusing invalid legacy Believe uninstaller: {}", uninstaller);
      return false;
    }
    try {
      return processLauncher.launch(uninstaller, SILENT_UNINSTALL_PARAMETERS);
    } catch (Throwable t) {
      logger.warn("Unable to launch legacy Believe uninstaller: {}", uninstaller, t);
      return false;
    }
  }

  /**
   * Off Windows, or when the key or its InstallLocation value is absent, this returns empty
   * without reading the value.
   */
  private static Optional<String> readInstallLocation(String key) {
    if (!Platform.isWindows()
        || !Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, key)
        || !Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, key, INSTALL_LOCATION)) {
      return Optional.empty();
    }
    String value =
        Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, INSTALL_LOCATION);
    // A blank value counts as absent.
    return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
  }

  private static Optional<Path> resolveFixedUninstaller(String rawInstallLocation) {
    if (rawInstallLocation == null || rawInstallLocation.isBlank()) {
      return Optional.empty();
    }

    // Strips one pair of surrounding double quotes, e.g. "C:\Program Files\App" becomes C:\Program
    // Files\App; a lone quote character is left as it is.
    String value = rawInstallLocation.trim();
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      value = value.substring(1, value.length() - 1).trim();
    }

    try {
      // A relative location is made absolute against the process working directory before
      // normalizing.
      Path installDirectory = Path.of(value).toAbsolutePath().normalize();
      Path uninstaller = installDirectory.resolve(UNINSTALLER_FILE_NAME).normalize();
      // After normalizing, the resolved file must still sit under the install directory and be a
      // regular file.
      if (!uninstaller.startsWith(installDirectory) || !Files.isRegularFile(uninstaller)) {
        return Optional.empty();
      }
      return Optional.of(uninstaller);
    } catch (InvalidPathException e) {
      logger.warn("Invalid legacy Believe install location");
      return Optional.empty();
    }
  }

  /**
   * True only when the process starts, is waited on successfully and exits with code 0.
   */
  private static boolean launchElevatedAndWait(Path executable, String parameters) {
    ShellAPI.SHELLEXECUTEINFO info = new ShellAPI.SHELLEXECUTEINFO();
    info.cbSize = info.size();
    // NOCLOSEPROCESS makes ShellExecuteEx return a process handle to wait on; FLAG_NO_UI keeps it
    // from showing error dialogs.
    info.fMask = Shell32.SEE_MASK_NOCLOSEPROCESS | Shell32.SEE_MASK_FLAG_NO_UI;
    info.lpVerb = "runas";
    info.lpFile = executable.toString();
    info.lpParameters = parameters;
    // A path with no parent throws NullPointerException here; runUninstaller catches it and
    // returns false.
    info.lpDirectory = executable.getParent().toString();
    info.nShow = WinUser.SW_SHOWNORMAL;

    // On failure, including a start that the elevation step does not allow, the last Windows error
    // is logged.
    if (!Shell32.INSTANCE.ShellExecuteEx(info)) {
      logger.info(
          "Legacy Believe uninstall was not started, Windows error={}",
          Native.getLastError());
      return false;
    }

    // Copies the native structure back into the Java fields so hProcess holds the value Windows
    // wrote.
    info.read();
    if (info.hProcess == null) {
      logger.warn("Legacy Believe uninstaller started without a process handle");
      return false;
    }

    try {
      // Blocks with no timeout until the uninstaller process ends.
      int waitResult = Kernel32.INSTANCE.WaitForSingleObject(info.hProcess, Kernel32.INFINITE);
      if (waitResult != WinBase.WAIT_OBJECT_0) {
        logger.warn("Waiting for legacy Believe uninstaller failed: {}", waitResult);
        return false;
      }

      IntByReference exitCode = new IntByReference();
      // Both the call and a zero exit code are required; any nonzero exit code is reported as
      // failure.
      return Kernel32.INSTANCE.GetExitCodeProcess(info.hProcess, exitCode)
          && exitCode.getValue() == 0;
    } finally {
      // Runs on every path after the handle was obtained, including the wait-failure return.
      Kernel32.INSTANCE.CloseHandle(info.hProcess);
    }
  }

  /**
   * Given a registry key path, returns its install location or empty.
   */
  @FunctionalInterface
  interface RegistryReader {
    Optional<String> readInstallLocation(String key);
  }

  /**
   * Runs the executable with the given parameter string and reports whether it succeeded.
   */
  @FunctionalInterface
  interface ElevatedProcessLauncher {
    boolean launch(Path executable, String parameters);
  }
}
