// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package com.pingidentity.sdk.accessgrant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The host's grant store, kept in memory.
 */
public class AccessGrantManager {

	private final List<AccessGrant> grants = new ArrayList<AccessGrant>();

	/** All grants of this user, for every client. */
	public synchronized Collection<AccessGrant> getByUserKey(String userKey) {
		List<AccessGrant> found = new ArrayList<AccessGrant>();
		for (AccessGrant grant : grants) {
			if (grant.getUserKey().equals(userKey)) {
				found.add(grant);
			}
		}
		return found;
	}

	public synchronized void saveGrant(AccessGrant grant) {
		grants.add(grant);
	}
}
