/*
 * Holds a set of settings values as a Serializable bean that JAXB can write as a mySettingInfo
 * root element. Lombok's @Data generates its getters, setters, equals, hashCode and toString.
 */
package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import lombok.Data;

@Data
@XmlRootElement(name = "mySettingInfo")
public class MySettingInfo implements Serializable
{
    /**
     * Pinned so that serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 4984499752862567497L;

    private String myjid;

    private int isvalidate;

    private int isphone;

    private int issupernotes;

    private int isinternetmail;

    private int ispushfriend;

    private int iscivetno;

    private int isunfamiliar;

    private int isacceptmsg;

    private int isshowmore;

    private int isvoice;

    private int ifshake;

    private int disturbtype;
    
    private int isfcupdate;
    
    /**
     * Although the field name is capitalized, Lombok still generates getTimeZone and setTimeZone.
     */
    private String  TimeZone;
    
    private String  startTime;
    
    private String  endTime;
    
    private int isCloseLoginMusic ;
    
    private int needsafelogin;
    
    private int  isAcceptChatNoti;
    
    private int isAcceptGroupNoti;
    
    private int isAcceptPublicNoti;
    
    /**
     * Starts at 1 rather than 0, so a new instance has this value set until a setter or
     * unmarshalled data replaces it.
     */
    private int voiceCommon = 1;
    
    private int voiceChannel  = 1;
    
    private int  isAcceptNonFriendSIP;
    
   
 
}
