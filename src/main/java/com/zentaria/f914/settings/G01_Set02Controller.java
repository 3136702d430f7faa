/*
 * Declares an empty public settings controller class with no members.
 */
package com.zentaria.f914.settings;

public class G01_Set02Controller {
}
