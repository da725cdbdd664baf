/*
 * Maps each value of one LDAP attribute to a URI through a lookup table, falling back to a default
 * URI. An attribute name of the form "name::regex" selects a key from each value with the regex's
 * first capture group.
 */
package pl.edu.agh.x2r.ldap.mapping;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPEntry;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;

public class AttributeEnumerationPattern implements ValuePattern<URI> {

	private final Map<String, String> attributeEnumeration;
	private final String defaultValue;
	private final String attributeName;
	private final String valueRegExp;

	private final Pattern valuePattern;

	public AttributeEnumerationPattern(String attributeName, Map<String, String> attributeEnumeration, String defaultValue) {
		this.attributeEnumeration = attributeEnumeration;
		this.defaultValue = defaultValue;

		// Example: "memberOf::cn=(\\w+)" reads attribute memberOf and uses the regex "cn=(\\w+)".
		// valueRegExp holds the attribute name part and only serves as a flag that a regex is
		// present.
		if (attributeName.contains("::")) {
			String[] parts = attributeName.split("::");
			this.attributeName = parts[0];
			valueRegExp = attributeName.split("::")[0];
			valuePattern = Pattern.compile(attributeName.split("::")[1]);
		} else {
			this.attributeName = attributeName;
			valueRegExp = null;
			valuePattern = null;
		}
	}

	@Override
	public URI[] getValue(LDAPEntry resource, ValueFactory vFac) {

		LDAPAttribute attribute = resource.getAttribute(attributeName);

		// A missing or empty attribute yields null, not an empty array.
		if (attribute == null) {
			return null;
		}

		String[] values = attribute.getStringValueArray();

		if (values == null || values.length == 0) {
			return null;
		}

		URI[] result = new URI[values.length];

		for (int i = 0; i < values.length; i++) {
			String keyValue = null;

			if (valueRegExp != null) {

				String val = values[i];
				Matcher m = valuePattern.matcher(val);

				if (m.find()) {
					// group(1) requires the regex to define at least one capture group.
					keyValue = m.group(1);
				} else {
					// keyValue stays null here, so the lookup below still runs: a HashMap without
					// a null key falls through to the default URI, if one is set.
					result[i] = null;
				}
			} else {
				keyValue = values[i];
			}

			// Example: values ["admin", "guest"], table {admin → ex:Admin}, default ex:Other gives
			// [ex:Admin, ex:Other]; with no default the second slot is null.
			if (attributeEnumeration.containsKey(keyValue)) {
				result[i] = vFac.createURI(attributeEnumeration.get(keyValue));
			} else if (defaultValue != null) {
				result[i] = vFac.createURI(defaultValue);
			} else {
				result[i] = null;
			}

		}

		return result;
	}

}
