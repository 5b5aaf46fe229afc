package com.zalsaren.pingfederate.adapters.polestar;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.AuthnAdapterResponse.AUTHN_STATUS;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;
import com.pingidentity.sdk.accessgrant.AccessGrant;
import com.pingidentity.sdk.accessgrant.AccessGrantManager;
import com.pingidentity.sdk.locale.LanguagePackMessages;
import com.pingidentity.sdk.locale.LocaleUtil;
import com.pingidentity.sdk.oauth20.Scope;
import com.pingidentity.sdk.template.TemplateRendererUtil;
import com.pingidentity.sdk.template.TemplateRendererUtilException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.common.IDGenerator;
import org.sourceid.oauth20.protocol.Parameters;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.SessionStateSupport;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

public class ConsentReuseAdapter implements IdpAuthenticationAdapterV2 {

	private final Log log = LogFactory.getLog(this.getClass());

	private static final String SCOPES			= "scopes";
	private static final String CSRF_TOKEN_NAME = "cSRFToken";

	private IdpAuthnAdapterDescriptor descriptor;

	private final SessionStateSupport state = new SessionStateSupport();

	private static Map<String, Object> idpAdapterInfo = new HashMap<String, Object>();

	private static String ADAPTER_NAME = "Consent Re-Use Adapter";
	private static String ADAPTER_VERSION = "1.20";

	static {
		// This flag in the adapter info marks the adapter as an external consent adapter.
		idpAdapterInfo.put("com.pingidentity.adapter.info.external.consent.adapter", Boolean.TRUE);
	}

	public ConsentReuseAdapter() {

		AdapterConfigurationGuiDescriptor configurationGuiDescriptor = new AdapterConfigurationGuiDescriptor(
				getAdapterDescription());

		Set<String> attributeContract = new HashSet<String>();
		attributeContract.add(SCOPES);

		// The attribute contract holds only "scopes", which is the key every success path fills.
		descriptor = new IdpAuthnAdapterDescriptor(this, getAdapterDescription(), attributeContract, true,
				configurationGuiDescriptor, false);

	}

	/**
	 * Builds the adapter description from its name and version.
	 * 
	 * @return String
	 */
	private String getAdapterDescription() {
		return String.format("%s v %s", ADAPTER_NAME, ADAPTER_VERSION);
	}

	@Override
	public void configure(Configuration config) {

	}

	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return descriptor;
	}

	@Override
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
			Map<String, Object> inParameters) throws AuthnAdapterException, IOException {

		//
		// You may only use this adapter as part of an External Consent Adapter
		// contract
		//
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();

		String action = (String) inParameters.get("com.pingidentity.adapter.input.parameter.adapter.action");

		// Any action other than the external consent action ends in FAILURE before the request is
		// read at all.
		if (action == null || !"com.pingidentity.adapter.action.external.consent".equals(action)) {
			authnAdapterResponse.setErrorMessage("This adapter may only be used for user consent.");
			authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.FAILURE);
			return authnAdapterResponse;
		}

		// ******************************************
		//
		// Logic for processing the form submission
		//
		// ******************************************

		// Check if the Consent Form has been submitted
		boolean submitted = (req.getParameter("approved") != null) || (req.getParameter("pf.oauth.authz.consent") != null);

		log.debug("Consent Form Submitted? " + submitted);

		if (submitted) {

			// Check to see if the Approve or Deny button was clicked
			boolean approved = ("allow".equals(req.getParameter("approved")))
					|| ("allow".equals(req.getParameter("pf.oauth.authz.consent")));
			boolean denied = ("deny".equals(req.getParameter("approved")))
					|| ("deny".equals(req.getParameter("pf.oauth.authz.consent")));

			log.debug("Consent Approved? " + approved);
			log.debug("Consent Denied? " + denied);

			// ensure CSRF token is valid.
			if (!isCSRFTokenValid(req, resp)) {
				authnAdapterResponse.setErrorMessage("Invalid CSRF Token");
				authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.FAILURE);
				return authnAdapterResponse;
			}

			// Resolve adapter action
			if (denied) {
				authnAdapterResponse.setErrorMessage("User clicked Deny");
				authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.FAILURE);
				return authnAdapterResponse;

			} else if (approved) {
				//
				// Attributes returned to the authorization server
				//
				Map<String, Object> attributeMap = new HashMap<String, Object>();
				
				//
				// Grab the scopes that the client has requested from the AuthZ endpoint parameters
				//
				Scope requestedScope = new Scope(
						(String) inParameters.get("com.pingidentity.adapter.input.parameter.oauth.scope"));
				
				//
				// Grab the scopes that the end-user was asked to approve on the consent form
				//
				Set<String> newScopesForThisGrant = (Set<String>) state.getAttribute(
						"SCOPES_REQUESTED", req, resp);
				// The scopes shown on the form are read back from session state and not from the
				// request. Subtracting them from the requested scope gives the scopes the user had
				// already granted before. For example, a request for "a b c" where the form showed
				// only "c" gives {a, b}.
				Scope newScopesForThisGrantScope = new Scope(newScopesForThisGrant);
				
				// Grab the scopes the user has already approved: the scopes requested, minus the ones shown on the consent form
				Set<String> previouslyApprovedScopes = requestedScope.scopesNotIn(newScopesForThisGrantScope);
				
				//
				// scopes may be submitted as "scope" rather than "scopes",
				// check which one was submitted
				//
				String paramName = "scopes";
				// The approved scopes are read from "scopes" when that parameter is present and
				// from "scope" otherwise. If neither is present, getParameterValues returns null
				// below and no new scopes count as approved.
				if (req.getParameter("scopes") == null)
				{
					paramName = "scope";
				}
				
				//
				// Step 1: Check if the user has approved new scopes or approved scopes before
				//
				//
				if ((req.getParameterValues(paramName) != null) || (previouslyApprovedScopes.size() > 0)) {

					// Turn the scopes that the user has approved now into a set
					Set<String> finalScopeSet;
					
					//
					// Step 2: Check if they approved any scopes
					//
					if (req.getParameterValues(paramName) != null) {
					
						// Each submitted value goes through Scope, so duplicate or repeated
						// entries collapse into one set.
						String approvedScopes[] = req.getParameterValues(paramName);
						Scope approvedScope = new Scope(approvedScopes);
						finalScopeSet = approvedScope.getScopeSet();
					} else {
						// A mutable empty set is needed so that the previously approved scopes can
						// be added to it below.
						finalScopeSet = new HashSet<String>(); // the
																// empty
																// scope
					}

						// Merge with the previously approved scopes...
						//
						finalScopeSet.addAll(previouslyApprovedScopes);

						// This is the union of the scopes ticked now and the scopes granted
						// before. In the "a b c" example, ticking "c" gives {a, b, c}.
						Scope finalScope = new Scope(finalScopeSet);

						log.debug(	"Client requested the following scopes:: "
								+ requestedScope.getScopeStr());

						log.debug(	"User has previously approved the following scopes:: " + previouslyApprovedScopes);

						log.debug(	"User asked to approve the following (additional) scopes:: "
								+ newScopesForThisGrantScope.getScopeStr());
						
						if (req.getParameterValues(paramName) != null) {
							String approvedScopes[] = req.getParameterValues(paramName);
							Scope approvedScope = new Scope(approvedScopes);
							log.debug("User approved the following scopes:: "	+ approvedScope.getScopeStr());
						} else {
							log.debug("User did not approve any new scopes");
						}
						
						log.debug(	"Scopes that will be associated with this grant:: " + finalScope.getScopeStr());

						log.info("Scopes that will be associated with this grant:: " + finalScope.getScopeStr());
						
						//
						// Step 3: Perform additional validation before granting the AuthZ code: approved <= requested
						//
						if (finalScope.isEqualOrLesserThan(requestedScope) == false) {
							// A submitted form can name scopes that were never requested. This
							// check rejects the whole consent when the union is not within the
							// requested scope, instead of dropping the extra scopes.
							authnAdapterResponse.setErrorMessage("Approved scope cannot exceed the requested scope");
							authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.FAILURE);
							return authnAdapterResponse;
						}
						
						// The set placed under "scopes" must match the "scopes" entry in the
						// attribute contract built in the constructor.
						attributeMap.put("scopes", new AttributeValue(finalScopeSet));
					} 
					
					// set the list of scopes that the authorization server will insert into the authorization grant
					//
					authnAdapterResponse.setAttributeMap(attributeMap);
						
					// Set status to success and return the authn response object
					authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
					// This success is returned whenever the form carried "allow", even when the
					// map has no "scopes" entry because nothing was ticked and nothing was granted
					// before.
					return authnAdapterResponse;
			}
		}

		// ************************************************************
		//
		// 1st Invocation of this Adapter.
		// Render the Consent Form and wait for user approval
		//
		// ************************************************************

		// Inspect the list of input parameters
		//
		log.debug("Inspecting inParamters map");
		// Every input parameter is logged at debug level, including the chained user attributes.
		Iterator it = inParameters.keySet().iterator();
		String key;

		// iterate over the keys and print out the values
		while (it.hasNext()) {
			key = (String) it.next();
			log.debug(key + inParameters.get(key));
		}

		try {
			// Grab the user's key from the chained attributes and convert to
			// string
			// User key will be different depending on the IdP adapter you chain
			// from
			//
			Map<String, AttributeValue> chain = (Map<String, AttributeValue>) inParameters.get("com.pingidentity.adapter.input.parameter.chained.attributes");

			// The user key must be present in the chained attributes under "USER_KEY". If the map
			// or the entry is missing, the resulting exception is caught below and the adapter
			// returns FAILURE.
			String user_key = chain.get("USER_KEY").getValue();

			// Grab the ClientId
			String client_id = (String) inParameters.get("com.pingidentity.adapter.input.parameter.oauth.client.id");

			// Grab the client requested scope(string)
			Scope requestedScope = new Scope(
					(String) inParameters.get("com.pingidentity.adapter.input.parameter.oauth.scope"));

			log.debug("Client ID is " + client_id);
			log.debug("Request scope is " + requestedScope.getScopeStr());

			log.info("Client requested the following scopes:: "	+ requestedScope.getScopeStr());

			AccessGrantManager accessGrantMgr = MgmtFactory.getAccessGrantManager();

			// Get the list of existing grants for this user
			//
			Collection<AccessGrant> grants = accessGrantMgr.getByUserKey(user_key);

			log.debug("Existing grants for user key " + user_key	+ ": " + grants.size());

			log.debug("Inspecting grants for user " + user_key);

			// collect the scopes of every existing grant this user gave to
			// the requesting client
			//
			Set<String> allGrantedScopes = new HashSet<String>();
			// Grants held by this user for other clients are skipped. Only scopes that were
			// granted to the same client id count as prior consent.
			for (Iterator<AccessGrant> git = grants.iterator(); git.hasNext();) {

				AccessGrant grant = git.next();

				log.debug("Inspecting grant "	+ grant.getClientId() + " "	+ grant.getScope() + " "
						+ grant.getContextualQualifier());

				// Check if the clientId of this grant matches with the clientId
				// of the request
				//
				if (grant.getClientId().equals(client_id)) {
					// if the grant was issued to the same client, then we need
					// to check the scopes
					Scope grantedScope = grant.getScope();
					// Scopes are pooled across all of this client's grants. Consent given in
					// separate grants therefore adds up, e.g. one grant of "a" and another of "b"
					// cover a request for "a b".
					allGrantedScopes.addAll(grantedScope.getScopeSet());
				}
			}

			// turn the set into a scope for easy comparison below...
			Scope prevScopes = new Scope(allGrantedScopes);

			//
			// We now have a full list of all previous scopes issued to the user for the client
			//
			//
			log.debug("All previously approved scopes for this user and client :" + prevScopes.getScopeStr());

			//
			// Step 1: Check if any scopes were requested
			//
			if ((requestedScope.getScopeStr() == null)
					|| (requestedScope.getScopeStr().length() == 0)) { // the
																		// empty
																		// scope
				// No scopes requested, so pass along the default scope
				log.info("No scopes requested");

				// build the "default" return message
				//
				Map<String, Object> attributeMap = new HashMap<String, Object>();
				// When no scope is requested, the single value "default" is returned without any
				// consent step.
				attributeMap.put("scopes", new AttributeValue("default"));

				authnAdapterResponse = new AuthnAdapterResponse();
				authnAdapterResponse.setAttributeMap(attributeMap);

				// continue on and grant the authorization code with the
				// default scope
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
				return authnAdapterResponse;
			}

			//
			// Step 2: At least one scope was requested;
			// has the user already granted every scope requested?
			//
			if (prevScopes.hasAllScopes(requestedScope)) {
				//
				// All requested scopes are already present in this grant.
				// No need to gather further consent
				//
				log.info("All request scopes are already present in previously granted scopes. No need to gather further consent");

				log.debug("Scopes to be returned are " + requestedScope.getScopeStr());

				// Splitting on a single space relies on getScopeStr joining the scopes with single
				// spaces.
				String[] scopeArray = requestedScope.getScopeStr().split(" ");
				log.debug("Scopes array is " + Arrays.toString(scopeArray));

				Map<String, Object> attributeMap = new HashMap<String, Object>();
				attributeMap.put("scopes", new AttributeValue(Arrays.asList(scopeArray)));

				authnAdapterResponse = new AuthnAdapterResponse();
				authnAdapterResponse.setAttributeMap(attributeMap);

				// continue on and grant the authorization code with these
				// scopes
				authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.SUCCESS);
				return authnAdapterResponse;
			} else {
				//
				// Step 3: Need to gather consent from the user for the scopes
				// that have not been approved
				//
				Set<String> newScopesForThisGrant = requestedScope.scopesNotIn(prevScopes);

				log.info("Request contains scopes that have not previously been approved: "	+ newScopesForThisGrant);

				// remember the scopes shown on the consent form so they can be
				// read back when the form is submitted
				state.setAttribute("SCOPES_REQUESTED", newScopesForThisGrant, req, resp, false);

				renderForm(req, resp, inParameters, newScopesForThisGrant);
				authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.IN_PROGRESS);

				return authnAdapterResponse;

			}

		} catch (Exception e) {
			log.error("An exception has occured:: " + e.getMessage());
			log.error("Stack trace:", e);
			// The exception detail goes only to the log. The response carries a generic message.
			authnAdapterResponse.setErrorMessage("Adapter processing error. Please consult server debug log");
			authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.FAILURE);
			return authnAdapterResponse;
		}

	}// end of lookupAuthN method

	/**
	 * Renders the consent page for the given scopes and leaves a fresh CSRF token in session
	 * state. Each rendering replaces the previous token, so only the most recently rendered form
	 * can be submitted.
	 */
	private void renderForm(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters,
			Set<String> scopesToApprove) throws AuthnAdapterException {

		//
		// Build the parameter map for the consent page
		//
		// 1st: client name
		//
		Map<String, Object> params = new HashMap<String, Object>();

		// generate a CSRF token and persist it in the state so that it can be
		// validated against the request parameter when the form is submitted
		String cSRFToken = IDGenerator.rndAlphaNumeric(20);
		// The token is stored before rendering, so that isCSRFTokenValid can compare it with the
		// posted "cSRFToken" value.
		state.setAttribute(CSRF_TOKEN_NAME, cSRFToken, req, resp, false);

		if (inParameters.containsKey(
				"com.pingidentity.adapter.input.parameter.application.name")) {
			// The application name is supplied under both "client.name" and "client_name" so the
			// template can use either key.
			params.put("client.name", inParameters
					.get("com.pingidentity.adapter.input.parameter.application.name"));
			params.put("client_name", inParameters
					.get("com.pingidentity.adapter.input.parameter.application.name"));
		}

		// Add the CSRF token to the parameter map
		params.put(CSRF_TOKEN_NAME, cSRFToken);

		Map<String, AttributeValue> chainedAttributes = (Map) inParameters
				.get("com.pingidentity.adapter.input.parameter.chained.attributes");

		if (chainedAttributes != null) {
			// These are AttributeValue objects, not plain strings.
			params.put("userKey", chainedAttributes.get("USER_KEY"));
			params.put("userName", chainedAttributes.get("USER_NAME"));
		}

		// 2nd: scopes to be approved
		//
		Scope requestedScope = new Scope(scopesToApprove);
		params.put("requestedScopes", requestedScope.getScopeStr());

		Map<String, String> scopeDescriptions = (Map) inParameters
				.get("com.pingidentity.adapter.input.parameter.oauth.scope.descriptions");

		Map<String, String> scopeDescsToApprove = new HashMap<String, String>();

		// Descriptions are kept only for scopes on the form. If the descriptions parameter is
		// missing, this throws NullPointerException, which lookupAuthN turns into FAILURE.
		for (Iterator<String> it = scopeDescriptions.keySet().iterator(); it
				.hasNext();) {

			String scope = it.next();

			if (scopesToApprove.contains(scope)) {
				scopeDescsToApprove.put(scope, scopeDescriptions.get(scope));
			}
		}

		// 3rd. Scope descriptions
		params.put("scopeDescriptions", scopeDescsToApprove);
		// This is the fallback text for scopes that have no entry in scopeDescriptions.
		params.put("defaultScopeDescription", inParameters.get(
				"com.pingidentity.adapter.input.parameter.oauth.scope.default.description"));

		// Add the action path for where the form will be POST'd back to
		params.put("action", inParameters.get("com.pingidentity.adapter.input.parameter.resume.path"));

		// Add the ClientId
		params.put(Parameters.CLIENT_ID, inParameters.get("com.pingidentity.adapter.input.parameter.oauth.client.id"));

		log.debug("Parameter map passed to template:: " + params.toString());

		// render the form
		Locale userLocale = LocaleUtil.getUserLocale(req);
		try {
			// A missing language pack is not fatal. The page is rendered without
			// "pluginTemplateMessages".
			LanguagePackMessages lpm = new LanguagePackMessages(
					"external-consent-page", userLocale);
			params.put("pluginTemplateMessages", lpm);
		} catch (Exception e) {
			// language pack not available, ignore
			log.debug("external-consent-page language pack not found - ignoring");
		}
		try {
			// The template posts back to the resume path, which re-enters lookupAuthN with the
			// form parameters.
			TemplateRendererUtil.render(req, resp, "external.consent.page.html", params);
		} catch (TemplateRendererUtilException e) {
			throw new AuthnAdapterException(e);
		}
	}

	@Override
	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath)
			throws AuthnAdapterException, IOException {
		// Logout is not supported. Any call to it fails.
		throw new AuthnAdapterException("This adapter does not support logout action");
	}

	@Override
	public Map<String, Object> getAdapterInfo() {
		return idpAdapterInfo;
	}

	/**
	 * Adapter v1 API implementation.
	 */
	@Override
	@Deprecated
	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId,
			AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Method that validates that the request parameter CSRF token matches the
	 * session version.
	 */
	private boolean isCSRFTokenValid(HttpServletRequest req, HttpServletResponse resp) {
		// A request without the token always fails, even if the session also has no token.
		String requestCSRFToken = req.getParameter(CSRF_TOKEN_NAME);

		if (requestCSRFToken == null)
			return false;

		String stateCSRFToken = (String) state.getAttribute(CSRF_TOKEN_NAME, req, resp);

		// The comparison is a plain equals. A null session token never matches, because the
		// request token is non-null at this point.
		return requestCSRFToken.equals(stateCSRFToken);
	}

}
