/*
 * Holds one chat-list entry's display and state values, filled through either constructor and then
 * read or changed through Lombok-generated accessors.
 */
package com.zentaria.f914.models;

import java.sql.Timestamp;

import javafx.scene.image.Image;

import lombok.Data;

@Data
public class ChatChannel {
    private String id;
    private String chatType;
    private String title;
    private String content;
    private Timestamp time;
    private String strTime;
    /**
     * Lombok names this boolean's accessors isGroup() and setGroup(), dropping the is prefix for
     * the setter.
     */
    private boolean isGroup;
    private String img;
    private Image imgAvatar;
    private int unreadCount;
    private Timestamp lastReadAt;
    private boolean pinned;
    private Timestamp pinnedAt;
    /**
     * Boxed, unlike the other flags, so it has a third, null state besides true and false.
     */
    private Boolean notificationEnabled;
    private boolean supportedAI;

    public ChatChannel(String id, String chatType, String title, String content,
                       Timestamp time, boolean isGroup, String img, int unreadCount) {
        // Delegates with lastReadAt null; fields that neither constructor sets keep Java defaults,
        // such as false for pinned and null for pinnedAt.
        this(id, chatType, title, content, time, isGroup, img, unreadCount, null);
    }

    public ChatChannel(String id, String chatType, String title, String content,
                       Timestamp time, boolean isGroup, String img, int unreadCount,
                       Timestamp lastReadAt) {
        this.id = id;
        this.chatType = chatType;
        this.title = title;
        this.content = content;
        this.time = time;
        this.isGroup = isGroup;
        this.img = img;
        this.unreadCount = unreadCount;
        this.lastReadAt = lastReadAt;
    }

    // An unset (null) setting counts as enabled.
    public boolean isNotificationEnabledByDefaultOn() {
        return notificationEnabled == null || notificationEnabled;
    }
}
