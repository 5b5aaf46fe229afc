// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package com.pingidentity.sdk.template;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;

/**
 * Renders the host's page templates with Velocity, from the folder stubs/template or the one that the system
 * property template.dir names.
 */
public class TemplateRendererUtil {

	private static final VelocityEngine ENGINE = new VelocityEngine();

	static {
		ENGINE.setProperty("resource.loader.file.path", System.getProperty("template.dir", "stubs/template"));
		ENGINE.init();
	}

	public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName,
			Map<String, Object> params) throws TemplateRendererUtilException {
		try {
			Template template = ENGINE.getTemplate(templateName, "UTF-8");
			resp.setContentType("text/html;charset=UTF-8");
			template.merge(new VelocityContext(params), resp.getWriter());
			resp.getWriter().flush();
		} catch (VelocityException | IOException e) {
			throw new TemplateRendererUtilException(e);
		}
	}
}
