// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package org.sourceid.saml20.adapter.gui;

/**
 * What the host's admin console shows to configure an adapter.
 */
public class AdapterConfigurationGuiDescriptor {

	private final String description;

	public AdapterConfigurationGuiDescriptor(String description) {
		this.description = description;
	}
}
