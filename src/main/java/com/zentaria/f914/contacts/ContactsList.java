/*
 * An empty interface with no methods or constants.
 */
package com.zentaria.f914.contacts;

public interface ContactsList {
}
