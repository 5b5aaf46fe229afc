// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package com.pingidentity.sdk;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public interface IdpAuthenticationAdapterV2 {

	void configure(Configuration config);

	IdpAuthnAdapterDescriptor getAdapterDescriptor();

	AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
			Map<String, Object> inParameters) throws AuthnAdapterException, IOException;

	boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath)
			throws AuthnAdapterException, IOException;

	Map<String, Object> getAdapterInfo();

	@Deprecated
	Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId,
			AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException;
}
