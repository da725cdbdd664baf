/*
 * Lets code written against the openrdf RepositoryConnection interface fill Jena models: whatever
 * is added through this connection is converted into Jena nodes and stored in jenaModel. Each add
 * overload builds its Jena statement through the private convert methods, which all use jenaModel
 * as the node factory. Only the subject/predicate/object overload also writes a reified copy,
 * tagged with the data source id, into reificationModel when that model is non-null. Contexts are
 * accepted but ignored by every add. Apart from the add overloads, getValueFactory and the
 * auto-commit flag, each operation either throws or returns null.
 */
package pl.edu.agh.x2r.jenawrapper;

import com.hp.hpl.jena.datatypes.BaseDatatype;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;

import info.aduna.iteration.Iteration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.BNodeImpl;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.Query;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.Update;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X2RJenaWrapperRepositoryConnection implements RepositoryConnection {
	
	/**
	 * Receives every converted statement; it also creates all Jena nodes, so converted subjects,
	 * predicates and objects belong to it.
	 */
	private Model jenaModel;
	/**
	 * Optional; when null, the four-argument add skips reification entirely.
	 */
	private Model reificationModel;
	/**
	 * Value attached to each reified statement; null is written as the literal "default" instead.
	 */
	private String datasource_id;
	/**
	 * Only stored and returned by the auto-commit accessors; no add reads it, so statements reach
	 * jenaModel at once whatever its value.
	 */
	private boolean isAutoCommit = false;
	private static Logger log = LoggerFactory.getLogger(X2RJenaWrapperRepositoryConnection.class);
	
	public X2RJenaWrapperRepositoryConnection(Model _jenaModel, Model _reificationModel, String _datasource_id) {
		jenaModel = _jenaModel;
		reificationModel = _reificationModel;
		datasource_id = _datasource_id; 
	}
	
	/**
	 * Converts and adds each statement in iteration order, with no reified copy, unlike the
	 * four-argument overload; if a conversion throws partway, the statements before it stay in
	 * jenaModel.
	 */
	@Override
	public void add(Iterable<? extends Statement> statements, Resource... contexts) throws RepositoryException {
		
		for(Statement st: statements) {
			com.hp.hpl.jena.rdf.model.Statement jena_statement = convertToJenaStatement(st);
			jenaModel.add(jena_statement);
			log.debug("=== 1 Adding statement to jenaModel: !" + jena_statement.getSubject() + "!" + jena_statement.getPredicate() + "!");
		}
	}

	/**
	 * Same as the Iterable overload, but drains the Iteration with hasNext/next without closing
	 * it; an E thrown by the iteration propagates after earlier statements were already added.
	 */
	@Override
	public <E extends Exception> void add(Iteration<? extends Statement, E> statementIter, Resource... contexts) throws RepositoryException, E {
		
		while(statementIter.hasNext()) {
			com.hp.hpl.jena.rdf.model.Statement jena_statement = convertToJenaStatement(statementIter.next());
			jenaModel.add(jena_statement);
			log.debug("=== 2 Adding statement to jenaModel: !" + jena_statement.getSubject() + "!" + jena_statement.getPredicate() + "!");
		}
	}

	/**
	 * Single-statement form; writes only to jenaModel, never to reificationModel.
	 */
	@Override
	public void add(Statement st, Resource... contexts) throws RepositoryException {
		
		com.hp.hpl.jena.rdf.model.Statement jena_statement = convertToJenaStatement(st);
		jenaModel.add(jena_statement);
		log.debug("=== 3 Adding statement to jenaModel: !" + jena_statement.getSubject() + "!" + jena_statement.getPredicate() + "!");
	}
	
	/**
	 * Adds the statement to the Jena model and, when a reification model is set,
	 * also records a reified copy tagged with the data source id.
	 * @throws RepositoryException 
	 */
	@Override
	public void add(Resource subject, URI predicate, Value object, Resource... contexts) throws RepositoryException {
		
		// Built from the three parts directly rather than through convertToJenaStatement, but with
		// the same node mapping for each part.
		com.hp.hpl.jena.rdf.model.Statement jena_statement = jenaModel.createStatement(
				convertToJenaSubject(subject), 
				convertToJenaPredicate(predicate), 
				convertToJenaObject(object));
		
		jenaModel.add(jena_statement);
		log.debug("=== 4 Adding statement to jenaModel: !" + jena_statement.getSubject() + "!" + jena_statement.getPredicate() + "!");
		
		// simple reification
		if(reificationModel != null)
		{
			// Runs after the plain add, so reificationModel records a statement that is already
			// present in jenaModel.
			reifyX2RStatement(jena_statement);
		}
			
	}
	
	/**
	 * Shared by the three Statement-based add overloads; it only creates the Jena statement,
	 * leaving the add to the caller, and drops the context of st.
	 */
	private com.hp.hpl.jena.rdf.model.Statement convertToJenaStatement(Statement st) {
		com.hp.hpl.jena.rdf.model.Statement jena_statement = jenaModel.createStatement(
				convertToJenaSubject(st.getSubject()), 
				convertToJenaPredicate(st.getPredicate()), 
				convertToJenaObject(st.getObject()));
		
		log.debug("=== 5 Adding statement to jenaModel: !" + jena_statement.getSubject() + "!" + jena_statement.getPredicate() + "!");
		
		return jena_statement;
	}
	
	/**
	 * Stores the statement in reificationModel as a reified resource and attaches the data source
	 * id under the X2R property of the x2rreification namespace; with datasource_id "db1" the
	 * reified resource gets the value "db1" under that property.
	 */
	private void reifyX2RStatement(com.hp.hpl.jena.rdf.model.Statement statement) {
		Property x2rsource = reificationModel.getProperty("http://ontology.example/ontologies/x2rreification#", "X2R");
		if(x2rsource == null) {
			x2rsource = reificationModel.createProperty("http://ontology.example/ontologies/x2rreification#", "X2R");
		}
		ReifiedStatement rs = reificationModel.createReifiedStatement(statement);
		// The id is added as a plain string literal; when datasource_id is null, the literal
		// "default" is used instead.
		if(datasource_id!=null)
			rs.addProperty(x2rsource, datasource_id);
		else
			rs.addProperty(x2rsource, "default");
		
		log.debug("=== 6 Creating a reified statement: !" + statement.getSubject() +"!" + statement.getPredicate() + "!");	
	}
	
	/**
	 * Checks Literal first, then BNode, then URI; a null input or any other Value type yields
	 * null.
	 */
	private RDFNode convertToJenaObject(Value object) {
		if(object == null)
			return null;
		if(object instanceof Literal) {
			Literal lit = (Literal) object;
			// A datatype wins over a language tag: label "42" with datatype xsd:integer becomes a
			// typed literal with lexical form "42", wrapped in a generic BaseDatatype named by the
			// datatype URI string. Without a datatype, "chat" tagged "fr" becomes a language
			// literal, while an empty tag counts as none and gives a plain literal.
			if(lit.getDatatype() != null)
				return jenaModel.createTypedLiteral(lit.getLabel(), new BaseDatatype(lit.getDatatype().toString()));
			
			else if(lit.getLanguage() != null && lit.getLanguage().length() > 0)
				return jenaModel.createLiteral(lit.getLabel(), lit.getLanguage());
			else
				return jenaModel.createLiteral(lit.getLabel());
		}
		// The openrdf blank-node id becomes the Jena AnonId, so statements that mention the same
		// blank-node id share one anonymous resource in jenaModel.
		if(object instanceof BNode) {
			return jenaModel.createResource(new AnonId(((BNode) object).getID()));
		}
		// URIs become named resources keyed by their string form.
		if(object instanceof URI) {
			return jenaModel.createResource(object.toString());
		}
		return null;
	}

	/**
	 * The URI string becomes a Jena property; null stays null.
	 */
	private Property convertToJenaPredicate(URI predicate) {
		if(predicate == null)
			return null;
		return jenaModel.createProperty(predicate.toString());
	}

	/**
	 * Handles only URI and blank-node subjects, mapped the same way as objects of those kinds; any
	 * other Resource type yields null.
	 */
	private com.hp.hpl.jena.rdf.model.Resource convertToJenaSubject(Resource subject) {
		if(subject == null)
			return null;
		if(subject instanceof URI)
			return jenaModel.createResource(subject.toString());
		// Uses the same id-to-AnonId mapping as convertToJenaObject, so a blank node keeps one
		// identity whether it appears as a subject or as an object.
		if(subject instanceof BNode)
			return jenaModel.createResource(new AnonId(((BNodeImpl) subject).getID()));
		return null;
	}

	/**
	 * Returns a new X2RJenaWrapperValueFactory on every call rather than a shared instance.
	 */
	@Override
	public ValueFactory getValueFactory() {
		return new X2RJenaWrapperValueFactory();
	}

	@Override
	public boolean isAutoCommit() throws RepositoryException {
		return isAutoCommit;
	}
	@Override
	public void setAutoCommit(boolean autoCommit) throws RepositoryException {
		isAutoCommit = autoCommit;
	}
	
	
	
	/**
	 * The four stream-, reader-, URL- and file-based add overloads do no parsing and each throws
	 * RepositoryException, so data must arrive as statements or as subject/predicate/object
	 * triples.
	 */
	@Override
	public void add(InputStream in, String baseURI, RDFFormat dataFormat, Resource... contexts) 
			throws IOException, RDFParseException, RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public void add(Reader reader, String baseURI, RDFFormat dataFormat, Resource... contexts) 
			throws IOException, RDFParseException, RepositoryException {	
		throw new RepositoryException("method not implemented");
	}
	@Override
	public void add(URL url, String baseURI, RDFFormat dataFormat, Resource... contexts) 
			throws IOException, RDFParseException, RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public void add(File file, String baseURI, RDFFormat dataFormat, Resource... contexts) 
			throws IOException, RDFParseException, RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	
	/**
	 * This method and the namespace, close, commit and export operations after it throw
	 * RepositoryException, so a caller that calls close or commit after a dump gets that
	 * exception.
	 */
	@Override
	public void clear(Resource... contexts) throws RepositoryException {
		throw new RepositoryException("method not implemented");
		
	}
	@Override
	public void clearNamespaces() throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public void close() throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public void commit() throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public void export(RDFHandler handler, Resource... contexts) 
			throws RepositoryException, RDFHandlerException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public void exportStatements(Resource subj, URI pred, Value obj, 
			boolean includeInferred, RDFHandler handler, Resource... contexts)
		throws RepositoryException, RDFHandlerException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public RepositoryResult<Resource> getContextIDs() throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public String getNamespace(String prefix) throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public RepositoryResult<Namespace> getNamespaces() throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	/**
	 * getRepository and getParserConfig return null instead of throwing.
	 */
	@Override
	public Repository getRepository() {
		return null;
	}
	@Override
	public ParserConfig getParserConfig() {
		return null;
	}
	/**
	 * Throws the unchecked UnsupportedOperationException, since this signature declares no checked
	 * exception.
	 */
	@Override
	public void setParserConfig(ParserConfig config) {
		throw new UnsupportedOperationException("method not implemented");
	}
	
	
	/**
	 * Reading operations throw, so added data can be inspected only through jenaModel itself.
	 */
	@Override
	public RepositoryResult<Statement> getStatements(Resource subj, URI pred, Value obj,
			boolean includeInferred, Resource... contexts) throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}

	@Override
	public boolean hasStatement(Statement st, boolean includeInferred, Resource... contexts) 
			throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public boolean hasStatement(Resource subj, URI pred, Value obj, 
			boolean includeInferred, Resource... contexts)
		throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	/**
	 * isEmpty and isOpen throw as well, so a caller cannot probe the connection's state.
	 */
	@Override
	public boolean isEmpty() throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public boolean isOpen() throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	/**
	 * Every prepare method, with or without a base URI, throws; queries must be run against the
	 * Jena models.
	 */
	@Override
	public BooleanQuery prepareBooleanQuery(QueryLanguage ql, String query)
			throws RepositoryException, MalformedQueryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public BooleanQuery prepareBooleanQuery(QueryLanguage ql, String query,
			String baseURI) throws RepositoryException, MalformedQueryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public GraphQuery prepareGraphQuery(QueryLanguage ql, String query) 
			throws RepositoryException, MalformedQueryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public GraphQuery prepareGraphQuery(QueryLanguage ql, String query, String baseURI) 
			throws RepositoryException, MalformedQueryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public Query prepareQuery(QueryLanguage ql, String query) 
			throws RepositoryException, MalformedQueryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public Query prepareQuery(QueryLanguage ql, String query, String baseURI) 
				throws RepositoryException, MalformedQueryException {
		throw new RepositoryException("method not implemented");
	}
	
	@Override
	public TupleQuery prepareTupleQuery(QueryLanguage ql, String query) 
			throws RepositoryException, MalformedQueryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public TupleQuery prepareTupleQuery(QueryLanguage ql, String query, String baseURI) 
			throws RepositoryException, MalformedQueryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public Update prepareUpdate(QueryLanguage ql, String update) 
			throws RepositoryException, MalformedQueryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public Update prepareUpdate(QueryLanguage ql, String update, String baseURI) 
			throws RepositoryException, MalformedQueryException {
		throw new RepositoryException("method not implemented");
	}
	/**
	 * All four remove overloads throw, so a statement added through this connection cannot be
	 * taken back through it.
	 */
	@Override
	public void remove(Statement st, Resource... contexts) throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public void remove(Iterable<? extends Statement> statements, Resource... contexts) 
			throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public <E extends Exception> void remove(Iteration<? extends Statement, E> statementIter,
			Resource... contexts) throws RepositoryException, E {
		throw new RepositoryException("method not implemented");
	}
	
	@Override
	public void remove(Resource subject, URI predicate, Value object, Resource... contexts) 
			throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public void removeNamespace(String prefix) throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	/**
	 * begin, isActive and rollback throw too, so no transaction wraps the adds and each statement
	 * lands in jenaModel as soon as it is added.
	 */
	@Override
	public void begin() throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public boolean isActive() throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public void rollback() throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	@Override
	public void setNamespace(String prefix, String name) throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}
	/**
	 * Throws; the statement count must be read from jenaModel directly.
	 */
	@Override
	public long size(Resource... contexts) throws RepositoryException {
		throw new RepositoryException("method not implemented");
	}

}
