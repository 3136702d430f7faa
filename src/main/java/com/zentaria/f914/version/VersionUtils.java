package com.zentaria.f914.version;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.ModernUpdateMetadata;
import com.zentaria.f914.util.ModernUpdateAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Version comparison and the server update check. */
public final class VersionUtils {
    private static final Logger logger = LoggerFactory.getLogger(VersionUtils.class);

    /**
     * Anchored at the start: "2.1.0-rc1" yields 2.1.0, while "v2.1" yields no match.
     */
    private static final Pattern NUMERIC_PREFIX = Pattern.compile("^\\d+(\\.\\d+)*");

    private VersionUtils() {
    }

    /**
     * True when version a is older than b. Only the leading numeric part counts ("2.1.0-rc1" is
     * 2.1.0); a side without one gives false.
     */
    public static boolean isBefore(String a, String b) {
        Version left = numericVersion(a);
        Version right = numericVersion(b);
        return left != null && right != null && left.compareTo(right) < 0;
    }

    private static Version numericVersion(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = NUMERIC_PREFIX.matcher(text.trim());
        // A matched part beyond int range still throws from the Version constructor.
        return m.find() ? new Version(m.group()) : null;
    }

    /**
     * Asks the update service for the latest release, keeps its metadata and download fields in
     * the session, and tells whether it is newer than this build.
     */
    public static boolean needUpdateVer() {
        SessionManager session = BelieveManager.getSessionManager();
        String current = BuildVersion.VERSION;
        JsonObject result = ModernUpdateAPI.checkUpdate(session.getUsername(), current);
        // With no answer, the session keeps any update fields left from an earlier check.
        if (result == null) {
            logger.warn("[VersionUtils] update check returned nothing current={}", current);
            return false;
        }
        // Metadata and download fields are stored before the comparison, so they are set even when
        // no update is needed.
        ModernUpdateMetadata metadata = new Gson().fromJson(result, ModernUpdateMetadata.class);
        session.setModernUpdateMetadata(metadata);
        session.setVerUrl(metadata.getUrl());
        session.setPatchUrl(metadata.getPatchUrl());
        session.setManifestUrl(metadata.getManifestUrl());
        session.setVerMd5(metadata.getMd5());
        session.setPatchMd5(metadata.getPatchMd5());
        session.setVerContent(metadata.getDescription(session.getCurApiLanguage()));
        // True only when the server version is strictly newer; equal, older, missing or
        // non-numeric versions give false.
        boolean newer = isBefore(current, metadata.getVersion());
        logger.info("[VersionUtils] current={} latest={} needUpdate={}", current, metadata.getVersion(), newer);
        return newer;
    }
}
