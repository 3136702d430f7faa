package com.zentaria.f914.models;

import lombok.Data;

/**
 * A local note (remark) kept for a SIP number; one row of the SipCallNote table.
 */
@Data
public class SipCallNoteInfo {
    private String uuid;
    private String sipNum;
    private String remark;
}
