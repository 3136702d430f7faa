/*
 * Declares an empty public settings controller class with no members.
 */
package com.zentaria.f914.settings;

public class G04_Set01Controller {
}
