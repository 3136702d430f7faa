/*
 * Holds one SIP call record with its participants as SipCallContactInfo entries; Lombok generates
 * accessors, and the participant list starts as an empty ArrayList rather than null.
 */
package com.zentaria.f914.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SipCallRecordInfo {
    /**
     * 接听说明
     */
    private String acceptDescribe;
    //时长
    private int durationTime;
    //通话结束时间	yyyy-mm-dd-hh-mm
    private String endTimeStr;
    //通话开始时间 yyyy-mm-dd-hh-mm
    private String starTimeStr;
    //通话记录ID
    private String recordId;
    /**
     * recordStatus (状态)  0=>已录入呼叫信息,1=>已运行会议
     */
    private int recordStatus;
    //房间ID
    private String roomId;
    //发起人
    private String promoter;
    // 通话成员列表
    private List<SipCallContactInfo> contactsArr = new ArrayList<>();
    /**
     * These display strings also count in the generated equals and hashCode.
     */
    private String displayTitle;
    private String displaySubtitle;
    private String displayStatusText;
    private String displayTimeText;

}
