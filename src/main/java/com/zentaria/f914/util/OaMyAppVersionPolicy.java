/*
 * Raises any version whose leading major.minor falls below 3.4 to "3.4.0", passing null,
 * unparsable and newer strings through unchanged.
 */
package com.zentaria.f914.util;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OaMyAppVersionPolicy {
	/**
	 * Group 1 is major, optional group 2 is minor; any text after '.', '-' or '+' is ignored.
	 */
	private static final Pattern VERSION = Pattern.compile("^(\\d+)(?:\\.(\\d+))?(?:[.\\-+].*)?$");

	private OaMyAppVersionPolicy() {
	}

	/**
	 * Versions below 3.4 are reported as 3.4.0; other and unparsable versions are returned unchanged.
	 */
	static String appVersion(String localVersion) {
		if (localVersion == null) {
			return null;
		}
		Matcher m = VERSION.matcher(localVersion);
		if (!m.matches()) {
			return localVersion;
		}
		BigInteger major = new BigInteger(m.group(1));
		BigInteger minor = new BigInteger(m.group(2) == null ? "0" : m.group(2));
		// Example: "3.3.9-beta" gives major 3, minor 3, so "3.4.0" is returned; "4" passes
		// through.
		return major.compareTo(BigInteger.valueOf(3)) >= 0
			&& (!major.equals(BigInteger.valueOf(3)) || minor.compareTo(BigInteger.valueOf(4)) >= 0)
			? localVersion
			: "3.4.0";
	}
}
