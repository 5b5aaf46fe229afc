/*
 * Drives ConsentReuseAdapter.lookupAuthN with Spring mock requests and responses, passing
 * inParameters built the way the host builds them for an external consent, and checks the status,
 * error message and "scopes" attribute it returns. Earlier consent is seeded through the static
 * AccessGrantManager from MgmtFactory. That store lives for the whole JVM and is shared by every
 * test, so each test uses its own user key to keep grants from leaking between tests. A page test
 * reads the rendered HTML from lastResponse and pulls the CSRF token out of it. A post test sends
 * that token back through the same MockHttpSession.
 */
package com.zalsaren.pingfederate.adapters.polestar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.AuthnAdapterResponse.AUTHN_STATUS;
import com.pingidentity.sdk.accessgrant.AccessGrant;
import com.pingidentity.sdk.oauth20.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.state.SessionStateSupport;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

class ConsentReuseAdapterTest {

	/**
	 * Prefix of every inParameters key, so that "adapter.action" becomes the full host key.
	 */
	private static final String IN = "com.pingidentity.adapter.input.parameter.";

	/**
	 * JUnit Jupiter makes a new test instance per test method, so each test gets its own adapter
	 * and session.
	 */
	private final ConsentReuseAdapter adapter = new ConsentReuseAdapter();
	/**
	 * Shared by every call in one test, so the token the adapter keeps when it renders the page is
	 * still there for the later posts.
	 */
	private final MockHttpSession session = new MockHttpSession();
	/**
	 * Replaced on every call, so pageToken and page assertions must read it before the next call
	 * or post.
	 */
	private MockHttpServletResponse lastResponse;

	/** The inParameters that the host hands in for an external consent. */
	private static Map<String, Object> consent(String userKey, String clientId, String scope) {
		// USER_KEY is left out when userKey is null, which is how the missing-key test triggers
		// its failure. Only openid has a description, so profile and email must fall back to the
		// default description.
		Map<String, AttributeValue> chained = new HashMap<String, AttributeValue>();
		if (userKey != null) {
			chained.put("USER_KEY", new AttributeValue(userKey));
		}
		chained.put("USER_NAME", new AttributeValue("Alice"));
		Map<String, String> descriptions = new HashMap<String, String>();
		descriptions.put("openid", "Sign you in");
		Map<String, Object> in = new HashMap<String, Object>();
		in.put(IN + "adapter.action", "com.pingidentity.adapter.action.external.consent");
		in.put(IN + "oauth.client.id", clientId);
		in.put(IN + "oauth.scope", scope);
		in.put(IN + "oauth.scope.descriptions", descriptions);
		in.put(IN + "oauth.scope.default.description", "Access to your account");
		in.put(IN + "application.name", "Web App");
		in.put(IN + "chained.attributes", chained);
		in.put(IN + "resume.path", "/as/resume");
		return in;
	}

	/**
	 * Uses the space-separated form of Scope, so "profile email" becomes one grant holding two
	 * scopes, with no contextual qualifier.
	 */
	private static void grant(String userKey, String clientId, String scope) {
		MgmtFactory.getAccessGrantManager().saveGrant(new AccessGrant(userKey, clientId, new Scope(scope), null));
	}

	private AuthnAdapterResponse call(MockHttpServletRequest req, Map<String, Object> in) throws Exception {
		// Attaching the shared session before the call lets state stored by one call be read by
		// the next.
		req.setSession(session);
		lastResponse = new MockHttpServletResponse();
		return adapter.lookupAuthN(req, lastResponse, in);
	}

	private AuthnAdapterResponse post(Map<String, Object> in, String approved, String token, String... scopes)
			throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/as/resume");
		req.setParameter("approved", approved);
		// A null token leaves the parameter out entirely rather than sending an empty value.
		if (token != null) {
			req.setParameter("cSRFToken", token);
		}
		// Varargs scopes become a multi-valued "scopes" parameter, and none at all means the
		// parameter is absent.
		if (scopes.length > 0) {
			req.setParameter("scopes", scopes);
		}
		return call(req, in);
	}

	/** The CSRF token that the last page carries. */
	private String pageToken() throws Exception {
		// The value must be word characters (letters, digits or underscore). The assertion message
		// is the whole page, so a failed match shows what was rendered.
		Matcher m = Pattern.compile("name=\"cSRFToken\" value=\"(\\w+)\"").matcher(lastResponse.getContentAsString());
		assertTrue(m.find(), lastResponse.getContentAsString());
		return m.group(1);
	}

	private static Set<String> scopes(AuthnAdapterResponse response) {
		// A HashSet makes the comparison ignore order and duplicates in the returned values.
		return new HashSet<String>(((AttributeValue) response.getAttributeMap().get("scopes")).getValues());
	}

	private static Set<String> set(String... scopes) {
		return new HashSet<String>(Arrays.asList(scopes));
	}

	@Test
	void descriptorMarksAnExternalConsentAdapterReturningScopes() {
		// This same flag is how AuthorizationServer picks the consent adapter out of everything it
		// loads.
		assertEquals(Boolean.TRUE, adapter.getAdapterInfo().get("com.pingidentity.adapter.info.external.consent.adapter"));
		assertEquals(Collections.singleton("scopes"), adapter.getAdapterDescriptor().getAttributeContract());
	}

	@Test
	void refusesAnyOtherAction() throws Exception {
		// The user key only keeps this test apart from others, since the action check fails before
		// any grant is read.
		Map<String, Object> in = consent("other-action", "web", "openid");
		in.put(IN + "adapter.action", "com.pingidentity.adapter.action.authn");
		AuthnAdapterResponse response = call(new MockHttpServletRequest(), in);
		assertEquals(AUTHN_STATUS.FAILURE, response.getAuthnStatus());
		assertEquals("This adapter may only be used for user consent.", response.getErrorMessage());
	}

	@Test
	void noScopeRequestedGivesDefault() throws Exception {
		// A null scope becomes a null map value, and the adapter answers with the single scope
		// "default".
		AuthnAdapterResponse response = call(new MockHttpServletRequest(), consent("no-scope", "web", null));
		assertEquals(AUTHN_STATUS.SUCCESS, response.getAuthnStatus());
		assertEquals(set("default"), scopes(response));
	}

	@Test
	void scopesGrantedBeforeToThisClientSkipThePage() throws Exception {
		// openid and email come from two separate grants to web, and phone goes to another client,
		// so the check needs the union over one client only.
		grant("returning", "web", "openid");
		grant("returning", "web", "profile email");
		grant("returning", "mobile", "phone");
		AuthnAdapterResponse response = call(new MockHttpServletRequest(), consent("returning", "web", "openid email"));
		assertEquals(AUTHN_STATUS.SUCCESS, response.getAuthnStatus());
		assertEquals(set("openid", "email"), scopes(response));
		// The empty body shows that no page was written. Profile was granted but not requested,
		// and it is absent from the result.
		assertEquals("", lastResponse.getContentAsString());
	}

	@Test
	void newScopesShowAPageOfOnlyThoseWithTheSessionToken() throws Exception {
		grant("partial", "web", "openid");
		grant("partial", "mobile", "email");
		// openid is already granted to web. The email grant belongs to mobile and does not count,
		// so only profile and email reach the page.
		AuthnAdapterResponse response = call(new MockHttpServletRequest(), consent("partial", "web", "openid profile email"));
		assertEquals(AUTHN_STATUS.IN_PROGRESS, response.getAuthnStatus());
		String page = lastResponse.getContentAsString();
		assertTrue(page.contains("value=\"profile\""), page);
		assertTrue(page.contains("value=\"email\""), page);
		assertFalse(page.contains("value=\"openid\""), page);
		assertTrue(page.contains("Access to your account"), page);
		// SessionStateSupport reads req.getSession(false), so the lookup request needs the shared
		// session attached.
		MockHttpServletRequest inSession = new MockHttpServletRequest();
		inSession.setSession(session);
		assertEquals(new SessionStateSupport().getAttribute("cSRFToken", inSession, lastResponse), pageToken());
	}

	@Test
	void postedFormMergesAllowedScopesAndRefusesTheRest() throws Exception {
		grant("poster", "web", "openid");
		Map<String, Object> in = consent("poster", "web", "openid profile email");
		// The first call only renders the page, and its token is reused for every post below.
		call(new MockHttpServletRequest(), in);
		String token = pageToken();

		// The result merges openid, already granted, with profile, approved on the form. Email was
		// requested but not approved, so it is dropped. Nothing here saves a new grant, so later
		// posts still see only openid.
		AuthnAdapterResponse allowed = post(in, "allow", token, "profile");
		assertEquals(AUTHN_STATUS.SUCCESS, allowed.getAuthnStatus());
		assertEquals(set("openid", "profile"), scopes(allowed));

		AuthnAdapterResponse denied = post(in, "deny", token);
		assertEquals(AUTHN_STATUS.FAILURE, denied.getAuthnStatus());
		assertEquals("User clicked Deny", denied.getErrorMessage());

		// Covers an absent token and one that differs by a single trailing character.
		for (String badToken : new String[] { null, token + "x" }) {
			AuthnAdapterResponse forged = post(in, "allow", badToken, "profile");
			assertEquals(AUTHN_STATUS.FAILURE, forged.getAuthnStatus());
			assertEquals("Invalid CSRF Token", forged.getErrorMessage());
		}

		// admin was never requested, so approving it fails even with a good token.
		AuthnAdapterResponse exceeding = post(in, "allow", token, "profile", "admin");
		assertEquals(AUTHN_STATUS.FAILURE, exceeding.getAuthnStatus());
		assertEquals("Approved scope cannot exceed the requested scope", exceeding.getErrorMessage());
	}

	@Test
	void missingUserKeyFailsWithTheGenericMessageAndLogsTheException() throws Exception {
		List<LogRecord> records = new ArrayList<LogRecord>();
		// Collects the adapter's java.util.logging records so the test can check which exception
		// was logged.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// Logger.getLogger returns the same named instance the adapter logs to when the adapter
		// uses its class name.
		Logger logger = Logger.getLogger(ConsentReuseAdapter.class.getName());
		logger.addHandler(handler);
		AuthnAdapterResponse response;
		try {
			response = call(new MockHttpServletRequest(), consent(null, "web", "openid"));
		} finally {
			// The handler is removed even when the call throws, so it does not stay on the
			// JVM-wide logger for other tests.
			logger.removeHandler(handler);
		}
		assertEquals(AUTHN_STATUS.FAILURE, response.getAuthnStatus());
		assertEquals("Adapter processing error. Please consult server debug log", response.getErrorMessage());
		// No attributes are returned on this failure. The NullPointerException check shows that
		// the missing USER_KEY surfaced as a caught exception and not as a validation message.
		assertNull(response.getAttributeMap());
		assertTrue(records.stream().anyMatch(record -> record.getThrown() instanceof NullPointerException));
	}

	@Test
	void logoutIsRefused() {
		assertThrows(AuthnAdapterException.class,
				() -> adapter.logoutAuthN(new HashMap<String, Object>(), new MockHttpServletRequest(),
						new MockHttpServletResponse(), "/as/resume"));
	}
}
