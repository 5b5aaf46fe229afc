// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package org.sourceid.saml20.adapter.idp.authn;

import java.util.Set;

import com.pingidentity.sdk.IdpAuthenticationAdapterV2;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

/**
 * What an adapter tells the host of itself: its type and the attributes that it returns.
 */
public class IdpAuthnAdapterDescriptor {

	private final String type;
	private final Set<String> attributeContract;

	/** The two flags are host options that this stand-in does not act on. */
	public IdpAuthnAdapterDescriptor(IdpAuthenticationAdapterV2 adapter, String type, Set<String> attributeContract,
			boolean contractOption, AdapterConfigurationGuiDescriptor guiDescriptor, boolean otherOption) {
		this.type = type;
		this.attributeContract = attributeContract;
	}

	public String getType() {
		return type;
	}

	public Set<String> getAttributeContract() {
		return attributeContract;
	}
}
