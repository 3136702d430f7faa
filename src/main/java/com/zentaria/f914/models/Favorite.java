/*
 * Plain mutable data holder for which Lombok generates getters, setters, toString, both
 * constructors, and equals and hashCode compared over all ten fields.
 */
package com.zentaria.f914.models;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class Favorite {
    private String favoriteId;
    private int action;
    private String mycontent;
    private String date;
    private String fromjid;
    private String ftype;
    private String myjid;
    private String senddate;
    private String tojid;
    /**
     * Starts as an empty string under the no-args constructor, but the all-args constructor
     * overwrites it with whatever is passed, null included.
     */
    private String roomId = "";
}
