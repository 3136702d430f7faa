/*
 * Holds a room, message, JID and timestamp; Lombok's all-args constructor takes them in declared
 * field order.
 */
package com.zentaria.f914.models;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class RoomRead {
    /*房间ID*/
    private String roomId;
    /*消息ID*/
    private String msgId;
    /*JID*/
    private String jid;
    /*时间*/
    private Timestamp dataTime;
}
