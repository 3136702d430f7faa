/*
 * An interface with no members; it adds only a type name.
 */
package com.zentaria.f914.messages;

public interface ChatList {
}
