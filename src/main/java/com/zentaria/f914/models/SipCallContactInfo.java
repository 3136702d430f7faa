package com.zentaria.f914.models;

import lombok.Data;

/**
 * sip视频通话成员
 */
@Data
public class SipCallContactInfo {
    //房间ID
    private String roomId;
    /// 后四位sip号码
    private String sipNum;
    /// 全jid
    private String userJid;
    /// 完整的jid
    private String userJidDomain;
    /// 通话的时候的成员类型,1=>拨打,2=>接听,3=>未接听/未接通,4=>邀请进来的成员
    private int callType = 1;
    /// 是否是创建者，0=>参与人/邀请人,1=>创建者
    private int isOwner;
    ///  是否为固定组，1=>固定组
    private int is_dynamic;

}
