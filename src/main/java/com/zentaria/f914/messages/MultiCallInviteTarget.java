/*
 * Immutable invite target for a multi-party call: either a contact given by jid and display name,
 * or a manually entered number. Both factories go through one constructor that turns null into
 * empty and trims whitespace. A manual number also serves as its own display name.
 */
package com.zentaria.f914.messages;

import org.apache.commons.lang3.StringUtils;

public final class MultiCallInviteTarget {
    public enum Type {
        CONTACT,
        MANUAL_NUMBER
    }

    private final Type type;
    private final String value;
    private final String displayName;

    private MultiCallInviteTarget(Type type, String value, String displayName) {
        this.type = type;
        this.value = StringUtils.trimToEmpty(value);
        this.displayName = StringUtils.trimToEmpty(displayName);
    }

    public static MultiCallInviteTarget contact(String jid, String displayName) {
        return new MultiCallInviteTarget(Type.CONTACT, jid, displayName);
    }

    public static MultiCallInviteTarget manualNumber(String phoneNumber) {
        return new MultiCallInviteTarget(Type.MANUAL_NUMBER, phoneNumber, phoneNumber);
    }

    public Type getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isContact() {
        return type == Type.CONTACT;
    }

    public boolean isManualNumber() {
        return type == Type.MANUAL_NUMBER;
    }
}
