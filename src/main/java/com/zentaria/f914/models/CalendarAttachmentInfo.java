package com.zentaria.f914.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A calendar event attachment (ICS ATTACH): media type, URI and display file name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CalendarAttachmentInfo {
    private String fmtType;
    private String uri;
    private String fileName;
}
