/*
 * Opens a classpath resource through the class loader of src's class, returning null if it is
 * missing.
 */
package pl.edu.agh.x2r.xml.util;

import java.io.InputStream;

public class ResourceUtil {

	public static InputStream getStream(String input, Object src) {
		return src.getClass().getClassLoader().getResourceAsStream(input);
	}
}
