/*
 * Mutable holder of feedback texts in several suffixed variants plus a list of detail entries,
 * where Lombok supplies per-field accessors, equals, hashCode and toString over all fields, and
 * the only constructor takes no arguments.
 */
package com.zentaria.f914.models;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class HelpCenterInfo {
    @Setter
    @Getter
    private String feedback;
    @Setter
    @Getter
    private String feedbackVN;
    @Setter
    @Getter
    private String feedbackTA;
    /**
     * These annotations apply to feedbackKN despite the blank line that follows.
     */
    @Setter
    @Getter

    private String feedbackKN;
    @Setter
    @Getter
    private String feedbackMX;
    @Setter
    @Getter
    private String feedbackAdd;
    @Setter
    @Getter
    private String feedbackAddVN;
    @Setter
    @Getter
    private String feedbackAddTA;
    @Setter
    @Getter
    private String feedbackAddKN;
    @Setter
    @Getter
    private String feedbackAddMX;
    /**
     * Starts as an empty list, so the getter returns non-null until the setter stores the caller's
     * list, or null, in its place.
     */
    @Setter
    @Getter
    private List<HelpDetailInfo> helpDetails = new ArrayList<>();
}
