// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package org.sourceid.saml20.adapter.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One or more values of an attribute.
 */
public class AttributeValue {

	private final List<String> values;

	public AttributeValue(String value) {
		values = Collections.singletonList(value);
	}

	public AttributeValue(Collection<String> values) {
		this.values = new ArrayList<String>(values);
	}

	/** The first value, or null when there is none. */
	public String getValue() {
		return values.isEmpty() ? null : values.get(0);
	}

	public List<String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return String.join(", ", values);
	}
}
