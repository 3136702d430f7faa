/*
 * Bean for a group room member holding name, head, jid and a read flag. Lombok's @Data generates
 * the accessors, equals, hashCode and toString, and the three-argument constructor leaves isRead
 * at false.
 */
package com.zentaria.f914.messages.models;

import lombok.Data;

@Data
public class GroupRoomFriend {

    private String name;
    private String head;
    private String jid;
    private boolean isRead = false;

    public GroupRoomFriend(String name, String head, String jid, boolean isRead) {
        this.name = name;
        this.head = head;
        this.jid = jid;
        this.isRead = isRead;

    }

    public GroupRoomFriend(String name, String head, String jid) {
        this.name = name;
        this.head = head;
        this.jid = jid;
    }


}
