package pl.edu.agh.x2r;

import org.openrdf.model.URI;
import org.openrdf.repository.RepositoryConnection;

/**
 * Interface for classes providing connection between X2R and a specific data
 * source. Implementations will transform data from a single type of data source
 * ( e.g. relational database). They will use D2RQ, D2R Server, XSPARQL or
 * similar
 */
public interface DataSourceAdapter {

    /**
     * Saves triples from data source to main X2R repository. If user specifies
     * named context it will be saved there.
     * 
     * @param dataSourceConfiguration
     *            configuration of data source to interpret
     * @param mapping
     *            Mapping to express conversion to RDF
     * @param targetRepositoryConnection
     *            connection to Sesame repository where data will be saved
     * @param targetContext
     *            URI specifying the context where data will be saved
     * @return Report with statistics and errors
     */
    DumpReport dump(DataSourceConfiguration dataSourceConfiguration,
	    String mapping, RepositoryConnection targetRepositoryConnection,
	    URI targetContext);

    /**
     * 
     * @param listener
     *            that will be notified about number of saved triples
     */
    void setDumpListener(DumpListener listener);

}
