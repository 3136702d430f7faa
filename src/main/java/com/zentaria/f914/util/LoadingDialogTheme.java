/*
 * Declares an empty public class with no fields or methods.
 */
package com.zentaria.f914.util;

public class LoadingDialogTheme {

}
