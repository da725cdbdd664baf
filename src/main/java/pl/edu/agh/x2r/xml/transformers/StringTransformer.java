/*
 * Contract for one-string-to-one-string conversions, which both transformers here implement.
 */
package pl.edu.agh.x2r.xml.transformers;

public interface StringTransformer {
	public String transform(String input);
}
