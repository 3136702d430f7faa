/*
 * Maps a JAXB XML roster reply: a root query element in the jabber:iq:civetroster namespace
 * holding repeated item elements, plus an updatetime attribute on the root.
 */
package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "query", namespace = "jabber:iq:civetroster")
public class BelieveRosterResult {
    private List<CivetRosterItem> Items;
    /**
     * Defaults to an empty string rather than null, so JAXB writes an empty updatetime attribute
     * instead of omitting it.
     */
    private String updatetime = "";

    /**
     * Each list entry maps to its own item element with no wrapper; a null list writes no items.
     */
    @XmlElement(name = "item", namespace = "jabber:iq:civetroster")
    public List<CivetRosterItem> getItems() {
        return this.Items;
    }

    public void setItems(List<CivetRosterItem> Items) {
        this.Items = Items;
    }

    @XmlAttribute(name = "updatetime")
    public String getUpdatetime() {
        return this.updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }
}
