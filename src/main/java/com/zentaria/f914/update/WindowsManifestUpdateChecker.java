/*
 * Downloads a JSON update manifest and builds ModernUpdateMetadata only when its version is newer
 * than the running one. check() uses the default URL and BuildVersion.VERSION. metadataIfNewer
 * requires platform "windows" and a version, and compares versions after stripping suffixes. It
 * then fills the force flag and release notes, plus the full package URL (resolved against the
 * manifest URL) and its md5. It returns null when there is no newer version, and reports network,
 * parse and field errors as IOException.
 */
package com.zentaria.f914.update;

import com.zentaria.f914.models.ModernUpdateMetadata;
import com.zentaria.f914.version.BuildVersion;
import com.zentaria.f914.version.Version;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsManifestUpdateChecker {
  private static final Logger logger =
      LoggerFactory.getLogger(WindowsManifestUpdateChecker.class);

  public static final String DEFAULT_MANIFEST_URL =
      "https://app.example/release/update/manifest.json";
  /**
   * Sent as the User-Agent header of the manifest request.
   */
  private static final String DESKTOP_USER_AGENT =
      "icivet Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
          + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/136.0.0.0 Safari/537.36";

  public ModernUpdateMetadata check() throws IOException {
    return check(DEFAULT_MANIFEST_URL, BuildVersion.VERSION);
  }

  ModernUpdateMetadata check(String manifestUrl, String currentVersion) throws IOException {
    JsonObject manifest = readManifest(manifestUrl);
    return metadataIfNewer(manifestUrl, manifest, currentVersion);
  }

  ModernUpdateMetadata metadataIfNewer(String manifestUrl, JsonObject manifest, String currentVersion)
      throws IOException {
    if (manifest == null) {
      throw new IOException("Windows update manifest is empty");
    }
    String platform = requiredString(manifest, "platform");
    // Platform is compared ignoring case; a missing or blank field has already thrown in
    // requiredString.
    if (!"windows".equalsIgnoreCase(platform)) {
      throw new IOException("Windows update manifest platform mismatch: " + platform);
    }

    String targetVersion = requiredString(manifest, "version");
    // Equal versions count as no update, because the current version must compare strictly lower.
    if (!isRemoteNewer(currentVersion, targetVersion)) {
      logger.info(
          "[WindowsManifestUpdateChecker] no update: current={}, target={}",
          currentVersion,
          targetVersion);
      return null;
    }

    ModernUpdateMetadata metadata = new ModernUpdateMetadata();
    metadata.setVersion(targetVersion);
    metadata.setManifestUrl(manifestUrl);
    // Absent or JSON-null forceUpdate becomes false.
    metadata.setForceUpdate(optionalBoolean(manifest, "forceUpdate"));
    metadata.setVersionContent(optionalString(manifest, "versionContent"));

    // Reads full.zip; optionalObject accepts a null parent, so a missing or non-object "full" just
    // leaves the URL and md5 unset.
    JsonObject fullZip = optionalObject(optionalObject(manifest, "full"), "zip");
    if (fullZip != null) {
      String filename = optionalString(fullZip, "filename");
      metadata.setUrl(resolveRelativeUrl(manifestUrl, filename));
      metadata.setMd5(optionalString(fullZip, "md5"));
    }

    logger.info(
        "[WindowsManifestUpdateChecker] update available: current={}, target={}, manifestUrl={}",
        currentVersion,
        targetVersion,
        manifestUrl);
    return metadata;
  }

  private JsonObject readManifest(String manifestUrl) throws IOException {
    logger.info("[WindowsManifestUpdateChecker] downloading manifest url={}", manifestUrl);
    // A malformed URL throws MalformedURLException, which is itself an IOException.
    URL url = new URL(manifestUrl);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("GET");
    conn.setRequestProperty("User-Agent", DESKTOP_USER_AGENT);
    conn.setRequestProperty("Accept", "application/json,*/*");
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(20000);
    int responseCode = conn.getResponseCode();
    // Any status other than 200, including other 2xx codes, fails before the body is read.
    if (responseCode != 200) {
      throw new IOException("Windows update manifest download failed: " + responseCode);
    }
    try (InputStream in = conn.getInputStream();
        InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      // getAsJsonObject throws when the top-level JSON is not an object; that and any parse error
      // become IOException.
      return JsonParser.parseReader(reader).getAsJsonObject();
    } catch (Exception e) {
      throw new IOException("Invalid Windows update manifest", e);
    }
  }

  private boolean isRemoteNewer(String currentVersion, String targetVersion) throws IOException {
    try {
      // A version the Version constructor cannot parse is rethrown as IOException naming both
      // inputs.
      Version current = new Version(normalizeVersion(currentVersion));
      Version remote = new Version(normalizeVersion(targetVersion));
      return current.compareTo(remote) < 0;
    } catch (Exception e) {
      throw new IOException(
          "Invalid Windows update version current=" + currentVersion + ", target=" + targetVersion, e);
    }
  }

  /**
   * Null becomes an empty string. A dash suffix is cut first, then ".beta": " 2.3.1-rc1 " gives
   * 2.3.1, and 2.3.1.beta4 gives 2.3.1.
   */
  private String normalizeVersion(String version) {
    if (version == null) {
      return "";
    }
    String result = version.trim();
    int dash = result.indexOf('-');
    if (dash >= 0) {
      result = result.substring(0, dash);
    }
    int beta = result.indexOf(".beta");
    if (beta >= 0) {
      result = result.substring(0, beta);
    }
    return result;
  }

  private JsonObject optionalObject(JsonObject object, String key) {
    if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
      return null;
    }
    return object.get(key).isJsonObject() ? object.getAsJsonObject(key) : null;
  }

  private String requiredString(JsonObject object, String key) throws IOException {
    String value = optionalString(object, key);
    if (value == null) {
      throw new IOException("Windows update manifest field missing: " + key);
    }
    return value;
  }

  private String optionalString(JsonObject object, String key) {
    if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
      return null;
    }
    String value = object.get(key).getAsString();
    // Blank strings count as missing; other values are trimmed.
    return value == null || value.isBlank() ? null : value.trim();
  }

  private boolean optionalBoolean(JsonObject object, String key) {
    return object != null
        && object.has(key)
        && !object.get(key).isJsonNull()
        && object.get(key).getAsBoolean();
  }

  private String resolveRelativeUrl(String manifestUrl, String filename) throws IOException {
    if (filename == null) {
      return null;
    }
    try {
      // Relative names resolve against the manifest's directory, and absolute URLs replace it; URI
      // syntax errors become IOException.
      return new URI(manifestUrl).resolve(filename).toString();
    } catch (Exception e) {
      throw new IOException("Invalid Windows update manifest URL: " + manifestUrl, e);
    }
  }
}
