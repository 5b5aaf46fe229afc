// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package com.pingidentity.sdk.locale;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The messages of a language pack; throws MissingResourceException when no bundle of that name exists.
 */
public class LanguagePackMessages {

	private final ResourceBundle bundle;

	public LanguagePackMessages(String name, Locale locale) {
		bundle = ResourceBundle.getBundle(name, locale);
	}
}
