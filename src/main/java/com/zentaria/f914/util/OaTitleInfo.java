package com.zentaria.f914.util;

import lombok.Data;

/** One entry of the OA "TitleInfo" list shown at the top of the home page. */
@Data
public class OaTitleInfo {
    private String id;
    private String actionUri;
    private String name;
    private String value;
}
