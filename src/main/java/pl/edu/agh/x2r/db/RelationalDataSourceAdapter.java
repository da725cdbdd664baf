/*
 * Dumps a relational database into an RDF repository through a D2RQ mapping. dump reads the
 * required connection settings from the configuration and parses the mapping text in the chosen
 * format. It then adds the JDBC driver, URL, user and password to the mapping's one Database
 * resource and streams every statement of the resulting D2RQ model through a converting wrapper
 * into the target context. Missing or invalid parameters raise DumpParameterException before any
 * statement is written. Failures during the dump are recorded in the returned DumpReport and end
 * in a rollback. Settings and the report are instance fields, so all calls on one instance share
 * them.
 */
package pl.edu.agh.x2r.db;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

import de.fuberlin.wiwiss.d2rq.ModelD2RQ;

import java.io.StringReader;

import org.openrdf.model.URI;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;

import pl.edu.agh.x2r.DataSourceAdapter;
import pl.edu.agh.x2r.DataSourceConfiguration;
import pl.edu.agh.x2r.DumpListener;
import pl.edu.agh.x2r.DumpParameterException;
import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.RepositoryConnectionWrapper;

public class RelationalDataSourceAdapter implements DataSourceAdapter {

	/** config key for specification of the input format in which the mapping was given, e.g. "RDF/XML". */
    public static final String FORMAT_CONFIG_KEY = "format";
	/** config key for specification of the database user. */
    public static final String USER_CONFIG_KEY = "user";
	/** config key for specification of the database password. */
    public static final String PASSWORD_CONFIG_KEY = "password";
	/** config key for specification of the database driver class name, e.g "org.postgresql.Driver" for PosgreSQL. */
    public static final String DRIVER_CLASS_CONFIG_KEY = "driver_class";
	/** config key for specification of the database jdbc URL, e.g "jdbc:postgresql:X2RTest" for PosgreSQL. */
    public static final String JDBC_URL_CONFIG_KEY = "jdbc_url";

    /**
     * These are filled in by readConfig at the start of each dump.
     */
    private String user = null;
    private String password = null;
    private String driverClass = null;
    private String jdbcURL = null;
    /**
     * Once a configuration sets the format, later dumps without a format key keep it instead of
     * going back to N-TRIPLE.
     */
    private String format = "N-TRIPLE";
    private DumpListener dumpListener;

    private DumpReport report;

    @Override
    public DumpReport dump(DataSourceConfiguration dataSourceConfiguration, String x2r_mapping, RepositoryConnection connection, URI targetContext) throws DumpParameterException {
	//read configuration
	readConfig(dataSourceConfiguration);

	//create std mapping model
	Model mappingModel = makeMapModel(x2r_mapping);

	//modify mapping model with database connection parameters
	mappingModel = setDatabaseConfig(mappingModel);

	//create d2rq model
	Model d2rqModel = new ModelD2RQ(mappingModel, null);

	// A new report is created for each dump, and closeInput also writes to this field.
	report = new DumpReport();

	// The constructor turns autocommit off and starts the adding thread. Because it runs outside
	// the try block, its DumpParameterException reaches the caller.
	Jena2SesameConvertingConnectionWrapper wrapper = new Jena2SesameConvertingConnectionWrapper(connection, dumpListener, targetContext, report);
	// This stays true unless every statement was queued. It is cleared before commit because
	// commit rolls back on its own when errors exist.
	boolean rollback = true;
		StmtIterator it = null;
		try {
			it = d2rqModel.listStatements();

			while (it.hasNext()) {
				Statement stmt = it.nextStatement();
				wrapper.add(stmt);
			}
			
			rollback = false;
			wrapper.commit();
		} catch (Exception e) {
			// Once recorded, the error marks the report unsuccessful, and the finally block then
			// rolls back the output.
			report.addToErrorMessage(e);
		} finally {
			closeInput(d2rqModel, it);
			rollbackOutputIfNecessary(wrapper, rollback);
		}
	return report;
    }

    @Override
    public void setDumpListener(DumpListener listener) {
	this.dumpListener = listener;
    }

    private Model makeMapModel(String x2r_mapping) throws DumpParameterException {
        // check & load mapping
        if (x2r_mapping == null || x2r_mapping.length() == 0)
            throw new DumpParameterException("Must specify mapping");
        Model model = ModelFactory.createDefaultModel();
        StringReader stringReader = new StringReader(x2r_mapping);
        // The mapping is parsed with a null base URI in the current format, such as RDF/XML.
        model.read(stringReader, null, format);
        return model;
    }

    private Model setDatabaseConfig(Model mappingModel) throws DumpParameterException {
        // D2RQ vocabulary namespace used to find the Database resource and its connection
        // properties.
        String prefix = "http://www.wiwiss.fu-berlin.de/suhl/bizer/D2RQ/0.1#";
        ResIterator resIterator = mappingModel.listSubjectsWithProperty(RDF.type, mappingModel.getResource(prefix
 + "Database"));
        // Exactly one Database resource is required. The check for a second one comes after the
        // literals are added to the first, but the exception still ends the dump before the model
        // is used.
        if (!resIterator.hasNext()) {
            throw new DumpParameterException("Must specify database resource");
        }

        Resource databaseResource = resIterator.nextResource();
        databaseResource.addLiteral(mappingModel.getProperty(prefix
 + "jdbcDriver"), driverClass);
        databaseResource.addLiteral(mappingModel.getProperty(prefix
 + "jdbcDSN"), jdbcURL);
        databaseResource.addLiteral(mappingModel.getProperty(prefix
 + "username"), user);
        databaseResource.addLiteral(mappingModel.getProperty(prefix
 + "password"), password);

        if (resIterator.hasNext()) {
            throw new DumpParameterException("Must specify only one database resource");
        }

        return mappingModel;
    }

    /**
     * User, password, driver class and JDBC URL are checked in that order, and the first missing
     * one is reported. Empty strings pass these checks.
     */
    private void readConfig(DataSourceConfiguration config) throws DumpParameterException {
        // read config
        user = config.get(USER_CONFIG_KEY);
        if (user == null) {
            throw new DumpParameterException("Must specify user");
        }

        password = config.get(PASSWORD_CONFIG_KEY);

        if (password == null) {
            throw new DumpParameterException("Must specify password");
        }

        driverClass = config.get(DRIVER_CLASS_CONFIG_KEY);
        if (driverClass == null) {
            throw new DumpParameterException("Must specify driver class");
        }
        jdbcURL = config.get(JDBC_URL_CONFIG_KEY);
        if (jdbcURL == null) {
            throw new DumpParameterException("Must specify jdbc URL");
        }
        // This local variable shadows the field, which is changed only when a format is given.
        String format = config.get(FORMAT_CONFIG_KEY);
        if (format != null) {
            this.format = format;
        }
    }

    /**
     * Errors from closing are recorded instead of thrown. The iterator is null when listStatements
     * itself failed.
     */
    private void closeInput(Model d2rqModel, StmtIterator it) {
		try {
			if (it != null) {
				it.close();
			}
			d2rqModel.close();
		} catch (Exception e) {
			report.addToErrorMessage(e);
		}
	}

    /**
     * Rolls back only when the statement loop did not finish. Rollback errors are recorded in the
     * report.
     */
    private void rollbackOutputIfNecessary(RepositoryConnectionWrapper connWrapper, boolean rollback) {
	if (rollback) {
	    try {
		connWrapper.rollback();
	    } catch (RepositoryException e) {
		report.addToErrorMessage(e);
	    }
	}
    }
}
