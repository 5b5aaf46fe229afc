// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package org.sourceid.saml20.domain.mgmt;

import com.pingidentity.sdk.accessgrant.AccessGrantManager;

public class MgmtFactory {

	private static final AccessGrantManager ACCESS_GRANT_MANAGER = new AccessGrantManager();

	public static AccessGrantManager getAccessGrantManager() {
		return ACCESS_GRANT_MANAGER;
	}
}
