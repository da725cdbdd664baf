/*
 * Expands a template containing ${attr} or ${attr::regex} placeholders against one LDAP entry. The
 * public fillPattern collects the distinct placeholders and returns null if any referenced
 * attribute is missing or empty. It then counts each attribute's usable values: all of them, or
 * only those the regex finds a match in. Finally it walks every index combination from
 * MultipleIntSequence, looks up each chosen value and substitutes it into the template, giving one
 * string per combination. For a regex placeholder, the substituted text is the regex's first
 * capture group.
 */
package pl.edu.agh.x2r.ldap.mapping;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPEntry;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.edu.agh.x2r.util.MultipleIntSequence;

public class StringPatternTools {

	/**
	 * @param pattern
	 *            Pattern to be filled
	 * @param data
	 *            Data used to fill the pattern
	 * @return The pattern filled with every combination of the values of the
	 *         attributes it references, or null if any of those attributes
	 *         has no value.
	 */
	public static String[] fillPattern(String pattern, LDAPEntry data) {
		// Duplicate placeholders collapse into one set entry, so a repeated ${cn} takes the same
		// value at each of its occurrences within one result string.
		String[] attributesUsed = getAttributesUsed(pattern);
		if (anyFieldHasNoValue(attributesUsed, data)) {
			return null;
		}
		int[] sizes = new int[attributesUsed.length];
		// This is the product of the counts. A template with ${cn} (1 value) and ${mail} (2
		// values) yields 2 strings. A regex that matches none of an attribute's values makes the
		// product 0 and the result an empty array.
		int totalResultSize = 1;
		for (int i = 0; i < sizes.length; i++) {
			int size = getAttributeValueCount(data, attributesUsed[i]);
			sizes[i] = size;
			totalResultSize *= size;
		}
		MultipleIntSequence seq = new MultipleIntSequence(sizes);
		int[] currentIndexes = null;
		int totalResultIndex = 0;
		String[] result = new String[totalResultSize];
		// currentIndexes[i] is read as the index for attributesUsed[i], the same order in which
		// sizes was built.
		while ((currentIndexes = seq.next()) != null) {
			Map<String, String> currentValues = new HashMap<String, String>(
					attributesUsed.length * 2);
			for (int i = 0; i < attributesUsed.length; i++) {
				String key = attributesUsed[i];
				String value = getAttributeValue(data, attributesUsed[i],
						currentIndexes[i]);
				currentValues.put(key, value);
			}
			// A placeholder whose looked-up value is null is replaced by nothing.
			result[totalResultIndex] = fillPattern(pattern, currentValues);
			totalResultIndex++;
		}
		return result;
	}

	/*
	 * Note that attribute numbering begins from the 1, not from 0.
	 */
	private static int getAttributeValueCount(LDAPEntry data,
			String attributeSpec) {
		String attributeName = null;
		Pattern p = null;
		// The spec is split at "::" into attribute name and regex. find() counts a value if the
		// regex matches anywhere in it, not only the whole value.
		if (attributeSpec.contains("::")) {
			attributeName = attributeSpec.split("::")[0];
			p = Pattern.compile(attributeSpec.split("::")[1]);
		} else {
			attributeName = attributeSpec;
		}
		// This runs only after anyFieldHasNoValue has confirmed the attribute exists, so
		// getAttribute does not return null here.
		Enumeration<String> en = data.getAttribute(attributeName)
				.getStringValues();
		int counter = 0;
		while (en.hasMoreElements()) {
			String value = en.nextElement();
			if (p == null || p.matcher(value).find()) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * index is 1-based: index 1 returns the first value (or the first regex-matching value), and
	 * an index past the last one gives null.
	 */
	private static String getAttributeValue(LDAPEntry data,
			String attributeName, int index) {
		if (!attributeName.contains("::")) {
			Enumeration<String> en = data.getAttribute(attributeName)
					.getStringValues();
			int counter = 0;
			while (en.hasMoreElements()) {
				String value = en.nextElement();
				if (counter == index - 1) {
					return value;
				}
				counter++;
			}
			return null;
		}
		String realAttributeName = attributeName.split("::")[0];
		Pattern p = Pattern.compile(attributeName.split("::")[1]);
		Matcher m = null;
		Enumeration<String> en = data.getAttribute(realAttributeName)
				.getStringValues();
		int counter = 0;
		while (en.hasMoreElements()) {
			String value = en.nextElement();
			m = p.matcher(value);
			if (m.find()) {
				if (counter == index - 1) {
					// The regex must contain a capturing group, because group 1 of the match
					// becomes the substituted text. For example, spec "mail::(.*)@" on value "a@b"
					// yields "a".
					return m.group(1);
				}
				// Only matching values advance the counter, so indexes count the same values that
				// getAttributeValueCount counted.
				counter++;
			}
		}
		return null;

	}

	private static boolean anyFieldHasNoValue(String[] attributesUsed,
			LDAPEntry data) {
		for (String attributeSpec : attributesUsed) {
			String realAttributeName = attributeSpec;
			if (realAttributeName.contains("::")) {
				realAttributeName = attributeSpec.split("::")[0];
			}
			LDAPAttribute att = data.getAttribute(realAttributeName);
			// This checks only that a value exists. A regex that matches none of the values is not
			// caught here; it leads to an empty result instead.
			if (att == null || !att.getStringValues().hasMoreElements()) {
				return true;
			}
		}
		return false;
	}

	private static String[] getAttributesUsed(String pattern) {
		// code for linear time searching
		Set<String> attributesUsed = new HashSet<String>(50);
		int idx = 0, pidx = 0;
		while (idx < pattern.length()) {
			idx = pattern.indexOf("${", pidx);
			if (idx == -1) {
				break;
			}

			int nidx = pattern.indexOf("}", idx);
			if (nidx == -1) {
				break;
			}

			// The name is everything between "${" and the first following "}", including any
			// "::regex" part, so a regex cannot contain "}".
			attributesUsed.add(pattern.substring(idx + 2, nidx));

			pidx = nidx + 1;
		}
		return attributesUsed.toArray(new String[] {});
	}

	private static String fillPattern(String pattern, Map<String, String> values) {
		// Copies the literal text between placeholders and substitutes each placeholder by exact
		// name lookup in values, keyed by the full spec including any "::regex".
		StringBuilder builder = new StringBuilder(pattern.length() * 2);

		int idx = 0, pidx = 0;
		while (idx < pattern.length()) {
			idx = pattern.indexOf("${", pidx);
			if (idx == -1) {
				builder.append(pattern.substring(pidx, pattern.length()));
				break;
			}

			builder.append(pattern.substring(pidx, idx));

			int nidx = pattern.indexOf("}", idx);
			// With an unclosed "${", the text before it has already been appended, but the "${"
			// and everything after it are dropped.
			if (nidx == -1) {
				break;
			}

			String name = pattern.substring(idx + 2, nidx);

			String dataElement = values.get(name);
			if (dataElement != null) {
				builder.append(dataElement);
			}

			pidx = nidx + 1;
		}

		return builder.toString();
	}
}
