// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package org.sourceid.oauth20.protocol;

public class Parameters {

	public static final String CLIENT_ID = "client_id";
}
