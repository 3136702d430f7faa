/*
 * Immutable record of a member's jid, name and owner flag together with a JavaFX StackPane view,
 * all fixed in the constructor and only read afterwards; equality stays identity-based.
 */
package com.zentaria.f914.models;

import javafx.scene.layout.StackPane;

public class GroupMemberAdd {
    private final String jid;
    private final String name;
    private final boolean isOwner;

    private final StackPane view;

    /**
     * Arguments are stored as given with no null checks, and the caller's StackPane reference is
     * kept rather than copied.
     */
    public GroupMemberAdd(String jid, String name, boolean isOwner, StackPane view){
        this.jid = jid;
        this.name = name;
        this.isOwner = isOwner;
        this.view = view;
    }

    public String getName() {
        return name;
    }

    public StackPane getView() {
        return view;
    }

    public String getJid() {
        return jid;
    }

    public boolean isOwner() {
        return isOwner;
    }
}
