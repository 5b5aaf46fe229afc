// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package com.pingidentity.sdk.accessgrant;

import com.pingidentity.sdk.oauth20.Scope;

/**
 * Consent that a user gave a client for a scope.
 */
public class AccessGrant {

	private final String userKey;
	private final String clientId;
	private final Scope scope;
	private final String contextualQualifier;

	public AccessGrant(String userKey, String clientId, Scope scope, String contextualQualifier) {
		this.userKey = userKey;
		this.clientId = clientId;
		this.scope = scope;
		this.contextualQualifier = contextualQualifier;
	}

	public String getUserKey() {
		return userKey;
	}

	public String getClientId() {
		return clientId;
	}

	public Scope getScope() {
		return scope;
	}

	public String getContextualQualifier() {
		return contextualQualifier;
	}
}
