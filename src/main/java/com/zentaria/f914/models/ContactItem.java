package com.zentaria.f914.models;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jxmpp.jid.BareJid;

/**
 * A row of the contact lists: a contact, a group chat, or a section title (groupTitle).
 */
@Data
@NoArgsConstructor
public class ContactItem {
    private BareJid jid;
    private String strJid;
    private String userNO;
    private String name;
    private String nickname;
    private String remark;
    private String avatarPath;
    private String gender;
    private String mobile;
    private String email;
    private String businessEmail;
    private String internetmail;
    private String supernotesemail;
    private String company;
    private String position;
    private String location;
    private String county;
    private String bg;
    private String bu;
    private String subOrg;
    private String CLASS;
    private String hireDate;
    private String costcode;
    private String job_status;
    private String vipUser;
    private String sip_num;
    private String sip_ip;
    private String sip_port;
    private String sip_pwd;
    private String groupName;
    private boolean groupTitle;
    private boolean groupChatContact;
    private boolean inGroup;
    private boolean owner;
    private boolean selected;
    private boolean canAddFriend;
    private boolean superInterest;
    private int superInterestRankId;
    private int unreadCount;
    private long lastUpdateTime;

    public ContactItem(String name, boolean groupTitle) {
        this.name = name;
        this.groupTitle = groupTitle;
    }

    public ContactItem(String name, String nickname, String strJid, boolean groupTitle) {
        this.name = name;
        this.nickname = nickname;
        this.strJid = strJid;
        this.groupTitle = groupTitle;
    }
}
