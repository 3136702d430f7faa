// Stands in for the Linphone SDK's AccountParams.
package org.linphone.core;

public final class AccountParams implements Cloneable {
    private Address identityAddress;
    private Address serverAddress;
    private boolean registerEnabled;
    private int expires = 3600;

    AccountParams() {
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public void setServerAddress(Address serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setRegisterEnabled(boolean registerEnabled) {
        this.registerEnabled = registerEnabled;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    @Override
    public AccountParams clone() {
        try {
            return (AccountParams) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    Address identityAddress() {
        return identityAddress;
    }

    Address serverAddress() {
        return serverAddress;
    }

    boolean registerEnabled() {
        return registerEnabled && expires > 0;
    }
}
