package com.zentaria.f914.version;

/** Version of this build; sent as the "appver" header and compared with update feeds. */
public final class BuildVersion {

    /**
     * Must start with a dotted number, or isBefore yields false and no update is ever reported.
     */
    public static final String VERSION = "1.0.0";

    private BuildVersion() {
    }
}
