// Stand-in for the host (the authorization server that loads and calls the adapter), so that the adapter can be
// run and tried in a browser; not part of the plug-in.
package standin;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;
import com.pingidentity.sdk.accessgrant.AccessGrant;
import com.pingidentity.sdk.oauth20.Scope;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

public class AuthorizationServer extends HttpServlet {

	private static final String IN = "com.pingidentity.adapter.input.parameter.";
	private static final String IN_PARAMETERS = "standin.inParameters";
	private static final String RESUME_PATH = "/as/resume";

	/** The host's fixed scope configuration. */
	private static final Map<String, String> SCOPE_DESCRIPTIONS = new HashMap<String, String>();

	static {
		SCOPE_DESCRIPTIONS.put("openid", "Sign you in");
		SCOPE_DESCRIPTIONS.put("profile", "Read your name and profile");
		SCOPE_DESCRIPTIONS.put("email", "Read your email address");
	}

	private final IdpAuthenticationAdapterV2 consentAdapter;

	AuthorizationServer(IdpAuthenticationAdapterV2 consentAdapter) {
		this.consentAdapter = consentAdapter;
	}

	public static void main(String[] args) throws Exception {
		IdpAuthenticationAdapterV2 consentAdapter = null;
		// Find the adapters as the host does: every PF-INF/idp-authn-adapters on the classpath names their classes.
		Enumeration<URL> lists = AuthorizationServer.class.getClassLoader().getResources("PF-INF/idp-authn-adapters");
		while (lists.hasMoreElements()) {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(lists.nextElement().openStream(), StandardCharsets.UTF_8));
			for (String name = reader.readLine(); name != null; name = reader.readLine()) {
				if (name.trim().isEmpty()) {
					continue;
				}
				IdpAuthenticationAdapterV2 adapter = (IdpAuthenticationAdapterV2) Class.forName(name.trim())
						.getDeclaredConstructor().newInstance();
				adapter.configure(new Configuration());
				System.out.println("Loaded " + adapter.getAdapterDescriptor().getType() + ", attribute contract "
						+ adapter.getAdapterDescriptor().getAttributeContract() + ", adapter info "
						+ adapter.getAdapterInfo());
				if (Boolean.TRUE.equals(adapter.getAdapterInfo().get("com.pingidentity.adapter.info.external.consent.adapter"))) {
					consentAdapter = adapter;
				}
			}
			reader.close();
		}
		if (consentAdapter == null) {
			throw new IllegalStateException("No external consent adapter found in PF-INF/idp-authn-adapters");
		}

		Server server = new Server(new InetSocketAddress("localhost", Integer.getInteger("port", 9031)));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = new ServletHolder(new AuthorizationServer(consentAdapter));
		context.addServlet(holder, "/as/authorization.oauth2");
		context.addServlet(holder, RESUME_PATH);
		server.setHandler(context);
		server.start();
		System.out.println("Listening on " + server.getURI());
		server.join();
	}

	/** GET /as/authorization.oauth2?client_id=C&scope=S&user=U starts a consent; user stands in for the sign-on. */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String user = req.getParameter("user");
		Map<String, AttributeValue> chained = new HashMap<String, AttributeValue>();
		chained.put("USER_KEY", new AttributeValue(user));
		chained.put("USER_NAME", new AttributeValue(user));

		Map<String, Object> inParameters = new HashMap<String, Object>();
		inParameters.put(IN + "adapter.action", "com.pingidentity.adapter.action.external.consent");
		inParameters.put(IN + "oauth.client.id", req.getParameter("client_id"));
		inParameters.put(IN + "oauth.scope", req.getParameter("scope"));
		inParameters.put(IN + "oauth.scope.descriptions", SCOPE_DESCRIPTIONS);
		inParameters.put(IN + "oauth.scope.default.description", "Access to your account");
		inParameters.put(IN + "application.name", req.getParameter("client_id"));
		inParameters.put(IN + "chained.attributes", chained);
		inParameters.put(IN + "resume.path", RESUME_PATH);
		req.getSession().setAttribute(IN_PARAMETERS, inParameters);
		consent(req, resp, inParameters);
	}

	/** POST /as/resume, where the consent page posts, goes on with the kept consent. */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> inParameters = (Map<String, Object>) req.getSession().getAttribute(IN_PARAMETERS);
		if (inParameters == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No consent in progress");
			return;
		}
		consent(req, resp, inParameters);
	}

	private void consent(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters)
			throws IOException {
		AuthnAdapterResponse result;
		try {
			result = consentAdapter.lookupAuthN(req, resp, inParameters);
		} catch (AuthnAdapterException e) {
			throw new IOException(e);
		}
		if (result.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS) {
			return; // the adapter has written its page
		}
		resp.setContentType("text/plain;charset=UTF-8");
		if (result.getAuthnStatus() != AuthnAdapterResponse.AUTHN_STATUS.SUCCESS) {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			resp.getWriter().println(result.getErrorMessage());
			return;
		}
		// Issue the grant as the host does, with the scopes that the adapter returned.
		AttributeValue scopes = (AttributeValue) result.getAttributeMap().get("scopes");
		Scope approved = new Scope(scopes == null ? new String[0] : scopes.getValues().toArray(new String[0]));
		Map<String, AttributeValue> chained = (Map<String, AttributeValue>) inParameters.get(IN + "chained.attributes");
		MgmtFactory.getAccessGrantManager().saveGrant(new AccessGrant(chained.get("USER_KEY").getValue(),
				(String) inParameters.get(IN + "oauth.client.id"), approved, null));
		resp.getWriter().println("Approved scopes: " + approved.getScopeStr());
	}
}
