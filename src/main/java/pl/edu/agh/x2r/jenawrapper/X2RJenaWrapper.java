/*
 * Runs a DataSourceAdapter's dump into Jena models by giving it an
 * X2RJenaWrapperRepositoryConnection as the target for the statements it writes.
 */
package pl.edu.agh.x2r.jenawrapper;

import com.hp.hpl.jena.rdf.model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.edu.agh.x2r.DataSourceAdapter;
import pl.edu.agh.x2r.DataSourceConfiguration;

public class X2RJenaWrapper {
	
	private DataSourceAdapter adapter;
	private static Logger log = LoggerFactory.getLogger(X2RJenaWrapperRepositoryConnection.class); 
	
	/**
	 * The adapter is kept for every later dump call, so one wrapper can dump several
	 * configurations.
	 */
	public X2RJenaWrapper(DataSourceAdapter _adapter) {
		this.adapter = _adapter;		
		log.debug("=== 1.1 Creating new X2RJenaAdapter");
	}

	// The adapter pushes its statements into a connection that writes them to the given Jena models
	public void dump(DataSourceConfiguration dataSourceConfiguration, String mapping, Model jenaModel, Model reificationModel, String datasource_id) {
		log.debug("=== 1.1 X2RJenaAdapter::dump()");
		// A new connection on each call binds this call's models and source id; reificationModel
		// may be null to skip reification.
		adapter.dump(dataSourceConfiguration, mapping, new X2RJenaWrapperRepositoryConnection(jenaModel, reificationModel, datasource_id), null);
	}
}
