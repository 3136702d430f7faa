/*
 * Holds one SIP contact as mapped from JSON, with its flags kept as raw integers.
 */
package com.zentaria.f914.sip.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * One SIP contact entry.
 */
@Data
public class SipContactEntry {
    @SerializedName("sip_num")
    private String sipNum;

    @SerializedName("record_id")
    private String recordId;

    @SerializedName("username")
    private String username;

    /**
     * Stays 1 when the JSON omits call_type, as long as the object is built through its
     * no-argument constructor.
     */
    @SerializedName("call_type")
    private int callType = 1;

    @SerializedName("is_owner")
    private int isOwner;

    @SerializedName("is_dynamic")
    private int isDynamic;
}
