package com.zentaria.f914.models;

import lombok.Data;

/**
 * An H5 page block of a home module: its URL and height (raw text, parsed when laid out).
 */
@Data
public class HomeH5Info {
    private String url;
    private String height;
}
