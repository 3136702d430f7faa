/*
 * Three states for whether a message is a reply and, if so, whether its target was resolved.
 */
package com.zentaria.f914.models;

public enum ReplyLinkState {
    NOT_A_REPLY,
    RESOLVED,
    UNRESOLVED
}
