// Stands in for the Linphone SDK's Account: one SIP identity and its registration.
package org.linphone.core;

public final class Account {
    private volatile AccountParams params;
    private volatile RegistrationState state = RegistrationState.None;

    Account(AccountParams params) {
        this.params = params;
    }

    public AccountParams getParams() {
        return params;
    }

    public void setParams(AccountParams params) {
        this.params = params;
    }

    RegistrationState state() {
        return state;
    }

    void setState(RegistrationState state) {
        this.state = state;
    }
}
