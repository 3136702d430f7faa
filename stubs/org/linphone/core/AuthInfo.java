// Stands in for the Linphone SDK's AuthInfo: the credentials offered for one user and domain.
package org.linphone.core;

public final class AuthInfo {
    private final String username;
    private final String userid;
    private final String passwd;
    private final String ha1;
    private final String realm;
    private final String domain;

    AuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        this.username = username;
        this.userid = userid;
        this.passwd = passwd;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }

    /** Credentials answer for a user when the name matches and a password or HA1 is present. */
    boolean answers(String user, String userDomain) {
        // Realm and userid are ignored here; the SDK also matches the realm.
        return username != null && username.equals(user)
                && (domain == null || domain.isEmpty() || domain.equalsIgnoreCase(userDomain))
                && ((passwd != null && !passwd.isEmpty()) || (ha1 != null && !ha1.isEmpty()));
    }
}
