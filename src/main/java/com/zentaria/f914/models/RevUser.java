/*
 * Data holder for a message sender's room, message, identity and avatar details, with
 * Lombok-generated accessors.
 */
package com.zentaria.f914.models;

import javafx.scene.image.Image;

import lombok.Data;

@Data
public class RevUser {
    private String roomId;
    private String msgId;
    /**
     * Starts as an empty string, not null.
     */
    private String fromJid = "";
    private Image curAvatar;
    private String imgHead  = "";
    private String nickName = "";
    private String stamp;
    private String iWViewHeight;
}
