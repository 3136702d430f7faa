/*
 * Opens media links in the system browser on the JavaFX thread and turns local paths or URLs into
 * ASCII URI strings. It also reports whether embedded media probing should be avoided, which is
 * true only for macOS on an x86-family architecture. The public no-argument check reads the
 * os.name and os.arch system properties and passes them to package-private overloads that work on
 * plain strings.
 */
package com.zentaria.f914.util;

import java.io.File;
import java.net.URI;
import java.util.Locale;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoPlayerStage {
	
	private static final Logger logger = LoggerFactory.getLogger(VideoPlayerStage.class);
	
	private VideoPlayerStage() {
	}
	
	/**
	 * Blank or null URLs are logged and ignored. On the FX thread the link opens at once; from any
	 * other thread it is queued with Platform.runLater, so the call returns before the browser
	 * opens.
	 */
	public static void open(String url) {
		if (url == null || url.isBlank()) {
			logger.warn("[BelieveTrace][VideoPlayerStage][open] url is blank, skip");
			return;
		}
		if (Platform.isFxApplicationThread()) {
			BrowserUtils.openLink(url);
		} else {
			Platform.runLater(() -> BrowserUtils.openLink(url));
		}
	}
	
	public static String normalizeMediaSource(String source) {
		String trimmed = StringUtils.trimToEmpty(source);
		if (trimmed.isEmpty()) {
			return trimmed;
		}
		try {
			if (trimmed.startsWith("http://")
					|| trimmed.startsWith("https://")
					|| trimmed.startsWith("file:/")) {
				return URI.create(trimmed.replace(" ", "%20")).toASCIIString();
			}
			return new File(trimmed).toURI().toASCIIString();
		} catch (Exception ex) {
			logger.debug("normalizeMediaSource failed source={}", source, ex);
			return trimmed.replace(" ", "%20");
		}
	}
	
	public static boolean shouldAvoidEmbeddedMediaProbing() {
		return shouldAvoidEmbeddedMediaProbing(
				System.getProperty("os.name"),
				System.getProperty("os.arch")
		);
	}
	
	static boolean shouldAvoidEmbeddedMediaProbing(String osName, String osArch) {
		return isMacOs(osName) && isIntelArchitecture(osArch);
	}
	
	static boolean isMacOs(String osName) {
		// A null name counts as empty and gives false. The match is a case-insensitive substring
		// test, so "Mac OS X" matches.
		return StringUtils.defaultString(osName).toLowerCase(Locale.ROOT).contains("mac");
	}
	
	static boolean isIntelArchitecture(String osArch) {
		// This is a substring match after lower-casing, so any value containing "x86", such as
		// "x86_64", matches. A null value gives false.
		String normalizedArch = StringUtils.defaultString(osArch).toLowerCase(Locale.ROOT);
		return normalizedArch.contains("x86_64")
				|| normalizedArch.contains("amd64")
				|| normalizedArch.contains("x64")
				|| normalizedArch.contains("x86");
	}
	
}
