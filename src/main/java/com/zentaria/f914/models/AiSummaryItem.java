package com.zentaria.f914.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One text message in the window handed to the AI summary: its time and normalized text.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AiSummaryItem {
    private String timestamp;
    private String content;
}
