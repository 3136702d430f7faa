/*
 * Immutable carrier of account display values for AccountAndSecuritySubscriber, where a null field
 * means the matching label is left unchanged. Each of the three factories sets one field and
 * leaves the other two null.
 */
package com.zentaria.f914.util;

public class AccountAndSecurityUpdatedEvent {

    private final String bindMobile;
    private final String bindInternetmail;
    private final String changePwd;

    /**
     * Argument order is mail, mobile, password, which differs from the order the fields are
     * declared in.
     */
    public AccountAndSecurityUpdatedEvent(String bindInternetmail, String bindMobile, String changePwd) {
        this.bindInternetmail = bindInternetmail;
        this.bindMobile = bindMobile;
        this.changePwd = changePwd;
    }

    public String getBindMobile() {
        return bindMobile;
    }

    public String getBindInternetmail() {
        return bindInternetmail;
    }

    public String getChangePwd() {
        return changePwd;
    }

    public static AccountAndSecurityUpdatedEvent forInternetmail(String mail) {
        return new AccountAndSecurityUpdatedEvent(mail, null, null);
    }

    public static AccountAndSecurityUpdatedEvent forMobile(String mobile) {
        return new AccountAndSecurityUpdatedEvent(null, mobile, null);
    }

    public static AccountAndSecurityUpdatedEvent forPassword(String pwdDisplay) {
        return new AccountAndSecurityUpdatedEvent(null, null, pwdDisplay);
    }
}
