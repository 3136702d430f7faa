/*
 * Turns a manually entered number into a dial string and then into a SIP target. Input is trimmed
 * and cut at the first comma or semicolon, and anything containing "@" or starting with sip: or
 * sips: passes through unchanged. Otherwise a call type 1 to 5 is taken as given or inferred by
 * matching regional patterns chosen by the vCard's area code, and every type except 1 is wrapped
 * as "45" + phone password + a routing prefix + number. buildManualDialTarget then strips any
 * scheme and domain and appends the registration host and optional port.
 */
package com.zentaria.f914.sip;

import com.zentaria.f914.models.VCardInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class SipDialNumberFormatter {

    /**
     * Used whenever the vCard's phone password is blank.
     */
    private static final String SIP_PHONE_PWD_DEFAULT = "00000000";
    /**
     * Everything from the first comma or semicolon on is dropped before any matching.
     */
    private static final Pattern PHONE_EXTENSION_SEPARATOR = Pattern.compile("[,;]");
    /**
     * Optional 0-led area code of 2 to 3 further digits and an optional hyphen, then 7 or 8
     * digits.
     */
    private static final Pattern REGULAR_DOMESTIC_FIXED_LINE_CHINA = Pattern.compile("^(0\\d{2,3}-?)?\\d{7,8}$");
    private static final Pattern REGULAR_DOMESTIC_MOBILE_PHONE_CHINA = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * The two international patterns are identical for both regions; the second allows only one
     * separator, so numbers with two separators match only this one.
     */
    private static final Pattern REGULAR_INTERNATIONAL_FIXED_LINE_CHINA = Pattern
            .compile("^(\\+|00)\\d{1,3}[- ]?\\d{1,4}[- ]?\\d{1,9}$");
    private static final Pattern REGULAR_INTERNATIONAL_PHONE_CHINA = Pattern
            .compile("^(\\+|00)\\d{1,3}[- ]?\\d{1,12}$");
    private static final Pattern REGULAR_DOMESTIC_FIXED_LINE_TAIWAN = Pattern.compile("^(0\\d{1,2}-?)?\\d{6,8}$");
    private static final Pattern REGULAR_DOMESTIC_MOBILE_PHONE_TAIWAN = Pattern.compile("^09\\d{8}$");
    private static final Pattern REGULAR_INTERNATIONAL_FIXED_LINE_TAIWAN = Pattern
            .compile("^(\\+|00)\\d{1,3}[- ]?\\d{1,4}[- ]?\\d{1,9}$");
    private static final Pattern REGULAR_INTERNATIONAL_PHONE_TAIWAN = Pattern
            .compile("^(\\+|00)\\d{1,3}[- ]?\\d{1,12}$");
    /**
     * A 5 followed by 5 to 9 digits is always dialled as type 1, checked before any regional
     * pattern.
     */
    private static final Pattern GROUP_EXTENSION_NUMBER = Pattern.compile("^5\\d{5,9}$");

    private SipDialNumberFormatter() {
    }

    public static String formatManualDialNumber(String phoneNum, VCardInfo vCardInfo) {
        return formatManualDialNumber(phoneNum, vCardInfo, 0);
    }

    /**
     * Example with a CN area code and callType 0: "010-12345678,123" strips to "010-12345678", is
     * inferred as type 2, and returns "45" + password + "9" + "010-12345678", hyphen kept.
     */
    public static String formatManualDialNumber(String phoneNum, VCardInfo vCardInfo, int callType) {
        String normalizedPhoneNum = stripExtension(StringUtils.trimToEmpty(phoneNum));
        if (StringUtils.isBlank(normalizedPhoneNum) || shouldKeepAsSipTarget(normalizedPhoneNum)) {
            return normalizedPhoneNum;
        }
        // The two-argument overload passes 0, which falls outside 1..5 and so always triggers
        // inference.
        int resolvedCallType = isKnownCallType(callType) ? callType : inferCallType(normalizedPhoneNum, vCardInfo);
        return getWholePhoneNumByCallType(normalizedPhoneNum, resolvedCallType, vCardInfo);
    }

    public static String buildManualDialTarget(String formattedPhoneNum, VCardInfo registrationVCard) {
        if (registrationVCard == null) {
            // Without a registration vCard only the bare user part is returned, with no server.
            return stripSipTargetDomain(formattedPhoneNum);
        }
        return buildDialTargetWithRegistrationServer(
                formattedPhoneNum,
                registrationVCard.getSipDomain(),
                registrationVCard.getSipPort());
    }

    public static String buildDialTargetWithRegistrationServer(String sipTarget,
                                                               String registrationHost,
                                                               String registrationPort) {
        String target = stripSipTargetDomain(sipTarget);
        if (StringUtils.isBlank(target)) {
            return target;
        }
        String host = StringUtils.trimToEmpty(registrationHost);
        if (StringUtils.isBlank(host)) {
            return target;
        }
        String port = StringUtils.trimToEmpty(registrationPort);
        String server = StringUtils.isBlank(port) ? host : host + ":" + port;
        return target + "@" + server;
    }

    static String getWholePhoneNumByCallType(String phoneNum, int callType, VCardInfo vCardInfo) {
        // Normalized again so direct package callers get the same extension stripping and SIP
        // pass-through.
        phoneNum = stripExtension(StringUtils.trimToEmpty(phoneNum));
        String WholePhoneNum = phoneNum;
        if (StringUtils.isBlank(phoneNum) || shouldKeepAsSipTarget(phoneNum) || vCardInfo == null) {
            return WholePhoneNum;
        }
        // Read only after the null vCard check above, so a missing vCard returns the number
        // unwrapped.
        String sipPhonePwd = StringUtils.defaultIfBlank(vCardInfo.getPhonePwd(), SIP_PHONE_PWD_DEFAULT);
        if (callType == 1) {
            return WholePhoneNum;
        } else if (callType == 3) {
            // Type 3 adds "90" before numbers without a leading 0 and just "9" before 0-led ones.
            if (!phoneNum.startsWith("0")) {
                WholePhoneNum = "45" + sipPhonePwd + "90" + phoneNum;
            } else {
                WholePhoneNum = "45" + sipPhonePwd + "9" + phoneNum;
            }
        } else {
            WholePhoneNum = "45" + sipPhonePwd + "9" + phoneNum;
            String areaCode = vCardInfo.getSipAreaCode();
            // Area code is compared untrimmed here, unlike in inferCallType.
            if (StringUtils.isNotBlank(areaCode) && "CN".equalsIgnoreCase(areaCode) && callType == 5) {
                if (REGULAR_DOMESTIC_MOBILE_PHONE_TAIWAN.matcher(phoneNum).matches()) {
                    if (phoneNum.startsWith("0")) {
                        // The pattern guarantees a leading 0, so the number is always shortened;
                        // "0912345678" becomes "45" + password + "900886" + "912345678".
                        phoneNum = phoneNum.substring(1);
                    }
                    WholePhoneNum = "45" + sipPhonePwd + "900886" + phoneNum;
                }
            }
        }
        return WholePhoneNum;
    }

    /**
     * Order of checks decides overlaps: with a CN area code "0912345678" also fits the CN
     * fixed-line pattern, but the Taiwan mobile test comes first and yields 5. "+886912345678"
     * gives 5, "+886 2 12345678" gives 4, and anything unmatched gives 1.
     */
    static int inferCallType(String phoneNum, VCardInfo vCardInfo) {
        String normalizedPhoneNum = stripExtension(StringUtils.trimToEmpty(phoneNum));
        if (StringUtils.isBlank(normalizedPhoneNum) || shouldKeepAsSipTarget(normalizedPhoneNum)) {
            return 1;
        }
        if (GROUP_EXTENSION_NUMBER.matcher(normalizedPhoneNum).matches()) {
            return 1;
        }
        boolean chinaIdentity = vCardInfo != null
                && "CN".equalsIgnoreCase(StringUtils.trimToEmpty(vCardInfo.getSipAreaCode()));
        if (chinaIdentity) {
            if (REGULAR_DOMESTIC_MOBILE_PHONE_CHINA.matcher(normalizedPhoneNum).matches()) {
                return 3;
            }
            if (REGULAR_DOMESTIC_MOBILE_PHONE_TAIWAN.matcher(normalizedPhoneNum).matches()) {
                return 5;
            }
            if (REGULAR_DOMESTIC_FIXED_LINE_CHINA.matcher(normalizedPhoneNum).matches()) {
                return 2;
            }
            if (REGULAR_INTERNATIONAL_PHONE_CHINA.matcher(normalizedPhoneNum).matches()) {
                return 5;
            }
            if (REGULAR_INTERNATIONAL_FIXED_LINE_CHINA.matcher(normalizedPhoneNum).matches()) {
                return 4;
            }
            return 1;
        }
        // Non-CN identities, including a null vCard: "13812345678" matches nothing here and falls
        // to 1.
        if (REGULAR_DOMESTIC_MOBILE_PHONE_TAIWAN.matcher(normalizedPhoneNum).matches()) {
            return 3;
        }
        if (REGULAR_DOMESTIC_FIXED_LINE_TAIWAN.matcher(normalizedPhoneNum).matches()) {
            return 2;
        }
        if (REGULAR_INTERNATIONAL_PHONE_TAIWAN.matcher(normalizedPhoneNum).matches()) {
            return 5;
        }
        if (REGULAR_INTERNATIONAL_FIXED_LINE_TAIWAN.matcher(normalizedPhoneNum).matches()) {
            return 4;
        }
        return 1;
    }

    // Call types 1..5 are used as given; anything else is inferred from the number.
    private static boolean isKnownCallType(int callType) {
        return callType >= 1
                && callType <= 5;
    }

    /**
     * "12345;99" becomes "12345"; a leading separator such as ",9" yields an empty string.
     */
    private static String stripExtension(String phoneNum) {
        if (StringUtils.isBlank(phoneNum)) {
            return "";
        }
        Matcher matcher = PHONE_EXTENSION_SEPARATOR.matcher(phoneNum);
        if (matcher.find()) {
            return phoneNum.substring(0, matcher.start()).trim();
        }
        return phoneNum;
    }

    /**
     * Trims its own input, so callers may pass untrimmed text.
     */
    private static boolean shouldKeepAsSipTarget(String phoneNum) {
        String normalized = StringUtils.trimToEmpty(phoneNum);
        return normalized.contains("@")
                || StringUtils.startsWithIgnoreCase(normalized, "sip:")
                || StringUtils.startsWithIgnoreCase(normalized, "sips:");
    }

    /**
     * Case-insensitive scheme removal, then everything from "@" on is cut; "SIPS:abc@host" gives
     * "abc", and null gives "".
     */
    static String stripSipTargetDomain(String sipTarget) {
        String normalized = StringUtils.trimToEmpty(sipTarget);
        if (StringUtils.startsWithIgnoreCase(normalized, "sips:")) {
            normalized = normalized.substring("sips:".length());
        } else if (StringUtils.startsWithIgnoreCase(normalized, "sip:")) {
            normalized = normalized.substring("sip:".length());
        }
        int atIndex = normalized.indexOf('@');
        if (atIndex >= 0) {
            return normalized.substring(0, atIndex).trim();
        }
        return normalized;
    }

}
