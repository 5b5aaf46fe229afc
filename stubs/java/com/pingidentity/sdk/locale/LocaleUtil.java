// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package com.pingidentity.sdk.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class LocaleUtil {

	public static Locale getUserLocale(HttpServletRequest req) {
		return req.getLocale();
	}
}
