/*
 * Turns each value of one LDAP attribute into a plain literal. An optional "name::regex" form
 * keeps only the first capture group of the first match; the result array keeps one slot per
 * value, and a slot is null where the regex finds nothing.
 */
package pl.edu.agh.x2r.ldap.mapping;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPEntry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openrdf.model.Literal;
import org.openrdf.model.ValueFactory;

public class AttributeValuePattern implements ValuePattern<Literal> {

	private final String attributeName;
	private final String valueRegExp;

	private final Pattern valuePattern;

	public AttributeValuePattern(String attributeName) throws InvalidMappingException {

		// A name such as "cn::" splits into one part, so the [1] index fails. That failure, like a
		// bad regex, is reported as InvalidMappingException.
		if (attributeName.contains("::")) {
			String[] parts = attributeName.split("::");
			this.attributeName = parts[0];
			valueRegExp = attributeName.split("::")[0];
			try {
				valuePattern = Pattern.compile(attributeName.split("::")[1]);
			} catch (Exception e) {
				throw new InvalidMappingException("invalid regular expression " + attributeName);
			}
		} else {
			this.attributeName = attributeName;
			valueRegExp = null;
			valuePattern = null;
		}
	}

	@Override
	public Literal[] getValue(LDAPEntry resource, ValueFactory vFac) {

		LDAPAttribute attribute = resource.getAttribute(attributeName);

		// A missing or empty attribute yields null rather than an empty array.
		if (attribute == null) {
			return null;
		}

		String[] values = attribute.getStringValueArray();

		if (values == null || values.length <= 0) {
			return null;
		}

		Literal[] result = new Literal[values.length];

		for (int i = 0; i < values.length; i++) {
			if (valueRegExp != null) {

				String val = values[i];
				Matcher m = valuePattern.matcher(val);

				// Example: pattern "^(\\w+)" on value "John Smith" yields the literal "John".
				if (m.find()) {
					result[i] = vFac.createLiteral(m.group(1));
				} else {
					result[i] = null;
				}

			} else {
				result[i] = vFac.createLiteral(values[i]);
			}
		}

		return result;
	}

}
