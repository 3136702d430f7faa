/*
 * Holds a group-chat notification: its type, action, room, description and two lists of
 * participants in different shapes. The group head image is not read from its field but built from
 * the first four entries of members2, whose avatar paths are already completed in the Member2
 * constructor. The room name comes from the subject when one is set; otherwise it is built from
 * the room's members, looked up by the DAO.
 */
package com.zentaria.f914.models;

import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.GroupTitleUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class MUCNotification {

    private String type;
    private String action;
    private String room;
    private List<Member> members = new ArrayList<>();
    private List<Member2> members2 = new ArrayList<>();
    private String description;
    private String groupHead;

    /**
     * Joins the trimmed avatar paths of at most four members2 entries with commas, so three
     * avatars a, b, c give "a,b,c" and six give only the first four; an empty list gives "". The
     * groupHead field set through the setter is ignored.
     */
    public String getGroupHead() {
        String groupHead_ = "";
        int i = 0;
        for (Member2 item: members2) {
            groupHead_ += item.getAvatarPath().trim() + ",";
            if ((++i) >= 4) {
                break;
            }
        }
        // Nothing was appended, so there is no trailing comma to strip.
        if (groupHead_.equals("")) {
            return "";
        }
        return groupHead_.substring(0, groupHead_.length() - 1);
    }

    private String DOMAIN;
    private String SUBJECT;
    private String NICKNAME;

    /**
     * A non-empty SUBJECT wins without a database call; otherwise the title is built from the
     * members found for the given roomId, not the room field, and a failing lookup surfaces as
     * SQLException.
     */
    public String getMucName(String roomId) throws SQLException {
        if(!StringUtils.isEmpty(SUBJECT)){
            return SUBJECT;
        }
        List<MUCItemMember> lstMucItem = MUCItemMemberDAO.findByRoomJid(roomId);
        return GroupTitleUtils.buildTitleFromMembers(lstMucItem);
    }
    
    @Data
    public static class Member {

        private String jid;
        private String nickname;
        private String username;

        public Member(String jid, String nickname, String username) {
            this.jid = jid;
            this.nickname = nickname;
            this.username = username;
        }
    }


    @Data
    public static class Member2 {

        private String userId;
        private String nickname;
        private String avatarPath;
        private String jid;
        /**
         * The avatar path is stored as a full address: a blank path becomes the session's default
         * head icon, and a path without "http" anywhere in it gets the base head URL put in front.
         * Any path containing "http", even inside a file name, is kept unchanged.
         */
        public Member2(String userId, String nickname, String avatarPath, String jid) {
            this.userId = userId;
            this.nickname = nickname;
            if(StringUtils.isBlank(avatarPath)){
                this.avatarPath = BelieveManager.getSessionManager().getDefaultHeadICon();
            }else{
                if(!avatarPath.contains("http")){
                    this.avatarPath = BelieveManager.getSessionManager().getBaseHeadUrl()+avatarPath;
                }else{
                    this.avatarPath = avatarPath;
                }
            }
          
            this.jid = jid;
        }
    }
}
