/*
 * Holds shared string constants: an empty string, a double-quote mark, a CR-LF line break and file
 * extensions, each written with its leading period.
 */
package com.zentaria.f914;

public class CommonConst {
    public static final String NULL_STR = "";
    public static final String QUOTATION_MARK_DOUBLE = "\"";
    public static final String ENTER = "\r\n";

    public static final String EXTENSION_FXML = ".fxml";
    public static final String EXTENSION_DLL = ".dll";
    public static final String EXTENSION_JAR = ".jar";
    public static final String EXTENSION_EXE = ".exe";
    public static final String EXTENSION_PNG = ".png";
}
