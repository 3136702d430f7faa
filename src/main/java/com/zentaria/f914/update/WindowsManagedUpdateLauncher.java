/*
 * Picks an update URI that the operating system can handle and opens it through rundll32.
 * resolveManagedUpdateUri tries the manifest URL, then the download URL, then the patch URL, and
 * keeps the first that isManagedUpdateUri accepts. Three shapes pass: an https URL whose path ends
 * in .appinstaller, an ms-windows-store pdp URI with a product id, and an ms-appinstaller URI
 * whose source is such an https URL. launch checks the URI again before starting the process.
 */
package com.zentaria.f914.update;

import com.zentaria.f914.models.ModernUpdateMetadata;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class WindowsManagedUpdateLauncher {
  private WindowsManagedUpdateLauncher() {}

  public static String resolveManagedUpdateUri(ModernUpdateMetadata metadata) {
    if (metadata == null) {
      return null;
    }
    String uri = firstManagedUri(metadata.getManifestUrl(), metadata.getUrl(), metadata.getPatchUrl());
    return uri == null ? null : uri.trim();
  }

  /**
   * A null array gives null; null or blank elements are skipped because isManagedUpdateUri rejects
   * them.
   */
  static String firstManagedUri(String... ordered) {
    if (ordered == null) {
      return null;
    }
    for (String candidate : ordered) {
      if (isManagedUpdateUri(candidate)) {
        return candidate;
      }
    }
    return null;
  }

  static boolean isManagedUpdateUri(String value) {
    if (value == null || value.trim().isEmpty()) {
      return false;
    }
    try {
      // URI.create throws IllegalArgumentException on malformed text, which yields false; schemes
      // are compared case-insensitively.
      URI uri = URI.create(value.trim());
      String scheme = uri.getScheme();
      if ("https".equalsIgnoreCase(scheme)) {
        return isHttpsAppInstallerUri(uri);
      }
      if ("ms-windows-store".equalsIgnoreCase(scheme)) {
        return isStoreProductUri(uri);
      }
      if ("ms-appinstaller".equalsIgnoreCase(scheme)) {
        return isAppInstallerProtocolUri(uri);
      }
      return false;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static boolean isStoreProductUri(URI uri) {
    if (!"pdp".equalsIgnoreCase(uri.getHost())
        || !"/".equals(uri.getPath())
        || uri.getRawFragment() != null) {
      return false;
    }
    String productId = singleQueryValue(uri.getRawQuery(), "productid");
    return productId != null && productId.matches("[A-Za-z0-9]{10,20}");
  }

  private static boolean isAppInstallerProtocolUri(URI uri) {
    String schemeSpecificPart = uri.getRawSchemeSpecificPart();
    if (schemeSpecificPart == null || !schemeSpecificPart.startsWith("?")) {
      return false;
    }
    String source = singleQueryValue(schemeSpecificPart.substring(1), "source");
    if (source == null) {
      return false;
    }
    try {
      return isHttpsAppInstallerUri(URI.create(source));
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static boolean isHttpsAppInstallerUri(URI uri) {
    String host = uri.getHost();
    String path = uri.getPath();
    // Needs a host, no user info and no fragment; the suffix check ignores case, and a query is
    // allowed.
    return "https".equalsIgnoreCase(uri.getScheme())
        && host != null
        && !host.isBlank()
        && uri.getUserInfo() == null
        && uri.getRawFragment() == null
        && path != null
        && path.toLowerCase(Locale.ROOT).endsWith(".appinstaller");
  }

  /**
   * Returns a value only when the query is exactly one key=value pair with the expected key,
   * ignoring case. A pair without '=', an empty key, any other key or a repeated key gives null,
   * so productid=ABC&cid=x is rejected. The value is URL-decoded (+ becomes a space) and trimmed,
   * and an empty value gives null.
   */
  private static String singleQueryValue(String rawQuery, String expectedKey) {
    if (rawQuery == null || rawQuery.isBlank()) {
      return null;
    }
    String result = null;
    for (String pair : rawQuery.split("&")) {
      int separator = pair.indexOf('=');
      if (separator <= 0) {
        return null;
      }
      String key =
          URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8);
      if (!expectedKey.equalsIgnoreCase(key) || result != null) {
        return null;
      }
      result = URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8).trim();
    }
    return result == null || result.isEmpty() ? null : result;
  }

  public static Process launch(String updateUri) throws IOException {
    if (!isManagedUpdateUri(updateUri)) {
      throw new IOException("Unsupported Windows managed update URI");
    }
    // The URI goes to rundll32 as a single argument, with no shell parsing.
    return new ProcessBuilder("rundll32.exe", "url.dll,FileProtocolHandler", updateUri.trim())
        .start();
  }
}
