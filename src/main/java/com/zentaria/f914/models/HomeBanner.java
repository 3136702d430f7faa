/*
 * Carries one home banner's image URL, action URI, title, name and smile and clap state; Lombok
 * generates getters, setters, toString and equals/hashCode over every field, including the
 * changeable flags and counters.
 */
package com.zentaria.f914.models;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode
public class HomeBanner {
    private String id;
    private String imgURL;
    private String actionURI;

    private String title;
    private String name;
    /**
     * For these boolean fields Lombok drops the is prefix in accessor names, giving
     * isSmileClicked() and setSmileClicked().
     */
    private boolean isSmileClicked;
    private boolean isClapClicked;

    int iSmile = 0;
    int iClap = 0;

    public HomeBanner() {}

    /**
     * Leaves id, title and name null, both flags false and both counters at 0.
     */
    public HomeBanner(String imgURL, String actionURI) {
        this.imgURL = imgURL;
        this.actionURI = actionURI;
    }

    public HomeBanner(String id, String imgURL, String actionURI, String title, String name, boolean isSmileClicked, boolean isClapClicked, int iSmile, int iClap) {
        this.id = id;
        this.imgURL = imgURL;
        this.actionURI = actionURI;
        this.title = title;
        this.name = name;
        this.isSmileClicked = isSmileClicked;
        this.isClapClicked = isClapClicked;
        this.iSmile = iSmile;
        this.iClap = iClap;
    }
}
