// Stands in for the Linphone SDK's Address: a parsed SIP URI with an optional display name.
package org.linphone.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Address {
    private static final Pattern SIP_ADDRESS = Pattern.compile(
            "^\\s*(?:\"?([^\"<]*?)\"?\\s*<)?(sips?):(?:([^@;>\\s]+)@)?([^;>@:\\s]+)(?::(\\d{1,5}))?([^>\\s]*)>?\\s*$",
            Pattern.CASE_INSENSITIVE);

    private final String displayName;
    private final String scheme;
    private final String username;
    private final String domain;
    private final String port;
    private final String params;

    /**
     * The fields are final with no setters, unlike the SDK's Address, whose parts can be changed
     * after creation.
     */
    private Address(String displayName, String scheme, String username, String domain, String port, String params) {
        this.displayName = displayName == null ? "" : displayName.trim();
        this.scheme = scheme.toLowerCase(Locale.ROOT);
        this.username = username == null ? "" : username;
        this.domain = domain;
        this.port = port == null ? "" : port;
        this.params = params == null ? "" : params;
    }

    static Address parse(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = SIP_ADDRESS.matcher(text);
        return m.matches() ? new Address(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6)) : null;
    }

    public String asStringUriOnly() {
        return scheme + ":" + (username.isEmpty() ? "" : username + "@") + domain + (port.isEmpty() ? "" : ":" + port) + params;
    }

    public String asString() {
        return displayName.isEmpty() ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    String getUsername() {
        return username;
    }

    /** user@domain without port or parameters, lower-cased: the key calls are routed by. */
    String routingKey() {
        return (username + "@" + domain).toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return asString();
    }
}
