/*
 * GSSAPI SASL mechanism whose server name is the inherited serviceName, returned as text.
 */
package com.zentaria.f914.manager;

import org.jivesoftware.smack.sasl.javax.SASLGSSAPIMechanism;

public class SASLGSSAPIv3CompatMechanism extends SASLGSSAPIMechanism {

	@Override
	protected String getServerName() {
		return super.serviceName.toString();
	}

}
