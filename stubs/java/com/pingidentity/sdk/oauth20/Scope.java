// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package com.pingidentity.sdk.oauth20;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of OAuth scope names.
 */
public class Scope {

	private final Set<String> scopes = new LinkedHashSet<String>();

	/** From a space-separated list; null or blank gives the empty scope. */
	public Scope(String scopeStr) {
		if (scopeStr != null) {
			for (String scope : scopeStr.split(" ")) {
				if (!scope.isEmpty()) {
					scopes.add(scope);
				}
			}
		}
	}

	public Scope(Set<String> scopeSet) {
		scopes.addAll(scopeSet);
	}

	public Scope(String[] scopeArray) {
		scopes.addAll(Arrays.asList(scopeArray));
	}

	/** The scope names joined with single spaces, "" when empty. */
	public String getScopeStr() {
		return String.join(" ", scopes);
	}

	/** A copy of the scope names that the caller may change. */
	public Set<String> getScopeSet() {
		return new LinkedHashSet<String>(scopes);
	}

	/** The scopes of this one that other does not hold. */
	public Set<String> scopesNotIn(Scope other) {
		Set<String> rest = getScopeSet();
		rest.removeAll(other.scopes);
		return rest;
	}

	public boolean hasAllScopes(Scope other) {
		return scopes.containsAll(other.scopes);
	}

	public boolean isEqualOrLesserThan(Scope other) {
		return other.hasAllScopes(this);
	}

	@Override
	public String toString() {
		return getScopeStr();
	}
}
