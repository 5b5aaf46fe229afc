// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Adapter state, kept in the request's HttpSession.
 */
public class SessionStateSupport {

	/** The last argument is the host's storage option; this stand-in keeps every value in the session. */
	public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp,
			boolean option) {
		req.getSession().setAttribute(name, value);
	}

	public Object getAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
		HttpSession session = req.getSession(false);
		return session == null ? null : session.getAttribute(name);
	}
}
