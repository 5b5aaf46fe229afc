// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package org.sourceid.common;

import java.security.SecureRandom;

public class IDGenerator {

	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** n random letters and digits. */
	public static String rndAlphaNumeric(int n) {
		StringBuilder id = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			id.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
		}
		return id.toString();
	}
}
