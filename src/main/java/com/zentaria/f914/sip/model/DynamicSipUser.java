/*
 * Holds one SIP user record read from JSON through Gson field names, with Lombok generating the
 * accessors. The raw integer statusCode is stored as is and translated into the nested Status enum
 * on each query, so the is/has helpers all go through getStatus and fromCode.
 */
package com.zentaria.f914.sip.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class DynamicSipUser {
    @SerializedName("userType")
    private String userType;

    @SerializedName("sip_account")
    private String sipAccount;

    @SerializedName("sip_pwd")
    private String sipPwd;

    @SerializedName("sip_ip")
    private String sipIp;

    @SerializedName("sip_port")
    private String sipPort;

    @SerializedName("sip_num")
    private String sipNum;

    @SerializedName("call_id")
    private String callId;

    @SerializedName("username")
    private String username;

    @SerializedName("domain")
    private String domain;

    /**
     * Poll status code:
     * 200 = ALLOCATED_DYNAMIC_SIP
     * 201 = ALREADY_ALLOCATED_DYNAMIC_SIP
     * 202 = HAS_FIXED_SIP
     */
    @SerializedName("statusCode")
    private int statusCode;

    public enum Status {
        UNKNOWN(0),
        ALLOCATED_DYNAMIC_SIP(200),
        ALREADY_ALLOCATED_DYNAMIC_SIP(201),
        HAS_FIXED_SIP(202);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        /**
         * Scans every constant for a matching code; any code not listed, such as 0 when the JSON
         * lacks statusCode, yields UNKNOWN rather than null or an exception.
         */
        public static Status fromCode(int code) {
            for (Status status : Status.values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    public boolean isCaller() {
        // Case-insensitive, so "Caller" also counts; a null userType gives false instead of
        // throwing.
        return "caller".equalsIgnoreCase(userType);
    }

    public DynamicSipUser.Status getStatus() {
        // Recomputed from statusCode on every call, so a later setStatusCode is reflected at once.
        return DynamicSipUser.Status.fromCode(statusCode);
    }

    public boolean isAllocatedDynamicSip() {
        return getStatus() == DynamicSipUser.Status.ALLOCATED_DYNAMIC_SIP;
    }

    public boolean isAlreadyAllocatedDynamicSip() {
        return getStatus() == DynamicSipUser.Status.ALREADY_ALLOCATED_DYNAMIC_SIP;
    }

    public boolean hasFixedSip() {
        return getStatus() == DynamicSipUser.Status.HAS_FIXED_SIP;
    }
}
