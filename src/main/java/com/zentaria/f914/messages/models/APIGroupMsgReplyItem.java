package com.zentaria.f914.messages.models;

import lombok.Data;

/**
 * One read/reply record of a group message (an entry of result.list), read by Jackson.
 */
@Data
public class APIGroupMsgReplyItem {
    private String username;
    private String messageID;
    private String roomID;
    private String creationDate;
}
