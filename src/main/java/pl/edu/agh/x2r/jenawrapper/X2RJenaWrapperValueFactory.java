package pl.edu.agh.x2r.jenawrapper;

import org.openrdf.model.impl.ValueFactoryImpl;

/**
 * Value factory handed to the adapters by {@link X2RJenaWrapperRepositoryConnection}.
 * Sesame's own implementation makes the values; the connection turns them into Jena nodes.
 */
public class X2RJenaWrapperValueFactory extends ValueFactoryImpl {

}
