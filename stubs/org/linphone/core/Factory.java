// Stands in for the Linphone SDK's Factory: creates cores and the value objects they take.
package org.linphone.core;

public final class Factory {
    private static final Factory INSTANCE = new Factory();

    private Factory() {
    }

    public static Factory instance() {
        return INSTANCE;
    }

    /** Config files and the platform context are not used by the stand-in. */
    public Core createCore(String configPath, String factoryConfigPath, Object systemContext) {
        return new Core();
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, userid, passwd, ha1, realm, domain);
    }

    /** Returns null when the text is not a SIP address. */
    public Address createAddress(String address) {
        return Address.parse(address);
    }

    public Transports createTransports() {
        return new Transports();
    }
}
