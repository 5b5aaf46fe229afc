// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception {

	public AuthnAdapterException(String message) {
		super(message);
	}

	public AuthnAdapterException(Throwable cause) {
		super(cause);
	}
}
