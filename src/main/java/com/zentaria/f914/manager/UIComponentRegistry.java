/*
 * Empty final class with no fields or methods, so it holds no state.
 */
package com.zentaria.f914.manager;

public final class UIComponentRegistry {
}
