// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package com.pingidentity.sdk.template;

public class TemplateRendererUtilException extends Exception {

	public TemplateRendererUtilException(Throwable cause) {
		super(cause);
	}
}
