/*
 * Converts an XML input stream into RDF statements on a target repository connection, following a
 * Turtle mapping. dump parses the mapping, requires it to have exactly one class map, and gives
 * that map's node query and the mapping's namespaces to a StreamToElementSequenceTranslator. The
 * translator hands each matching element to an element processor, which writes through a
 * connection wrapper. The wrapper is committed on success and rolled back on failure, and every
 * error is recorded in the returned DumpReport instead of being thrown. Both factory methods are
 * protected so subclasses can replace the wrapper or the processor, and both receive the listener
 * set through setDumpListener.
 */
package pl.edu.agh.x2r.xml.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.xquery.XQException;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.sail.memory.MemoryStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.edu.agh.x2r.DumpListener;
import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.xml.StreamToElementSequenceTranslator;
import pl.edu.agh.x2r.xml.TransformationEngine;
import pl.edu.agh.x2r.xml.XmlAdapterConnectionWrapper;
import pl.edu.agh.x2r.xml.mapping.InvalidMappingException;
import pl.edu.agh.x2r.xml.mapping.Mapping;
import pl.edu.agh.x2r.xml.mapping.MappingReader;
import pl.edu.agh.x2r.xml.util.SesameUtil;

public class StreamingXMLAdapter {

	private static Logger logger = LoggerFactory.getLogger(StreamingXMLAdapter.class);

	/**
	 * Null until setDumpListener is called; it is read when the factories run, so it must be set
	 * before dump to reach the wrapper and processor.
	 */
	protected DumpListener dumpListener;

	/**
	 * Never throws: mapping, validation, parsing and write failures all end up in the returned
	 * report. The input stream is not closed here.
	 */
	public DumpReport dump(InputStream is, String mappingString, RepositoryConnection target, URI targetContext,
			String parentUri) {
		DumpReport rep = new DumpReport();
		try {
			Mapping mapping = readMapping(mappingString, target.getValueFactory());
			TransformationEngine eng = new TransformationEngine();

			// The wrapper is built first because the processor created next writes every statement
			// through it.
			XmlAdapterConnectionWrapper wrapper = createConnectionWrapper(target, targetContext, rep, eng);
			StreamToElementSequenceTranslator.ElementProcessor ep = createElementProcessor(eng, wrapper, targetContext, parentUri, rep, mapping);
			try {
				StreamToElementSequenceTranslator ch = new StreamToElementSequenceTranslator(
						validateAndGetNodeQuery(mapping), ep, mapping.getNamespaceMap());
				ch.translateToElementSequence(is);
				// Commit only after the whole stream has been translated, so a failure partway
				// through rolls back everything written so far.
				wrapper.commit();
				return rep;
			} catch (Exception e) {
				wrapper.rollback();
				// Rethrown after the rollback so the outer catch records it in the report.
				throw e;
			} finally {
				// Only the default processor holds a Saxon connection; a processor of another type
				// from an overriding factory is not closed here.
				if (ep instanceof StreamingXMLAdapterElementProcessor) {
					try {
						((StreamingXMLAdapterElementProcessor) ep).close();
					} catch (XQException e) {
						logger.warn("Couldn't close connection", e);
					}
				}
			}
		} catch (Exception e) {
			// Receives mapping errors from readMapping and validateAndGetNodeQuery as well as
			// rethrown translation errors; the report carries them back to the caller.
			rep.addToErrorMessage(e);
			return rep;
		}
	}

	protected XmlAdapterConnectionWrapper createConnectionWrapper(RepositoryConnection target, URI targetContext,
			DumpReport rep, TransformationEngine eng) {
		return new XmlAdapterConnectionWrapper(eng, target, dumpListener, targetContext, rep);
	}

	protected StreamToElementSequenceTranslator.ElementProcessor createElementProcessor(TransformationEngine eng,
			XmlAdapterConnectionWrapper target, URI targetContext, String parentUri, DumpReport rep, Mapping mapping) {
		return new StreamingXMLAdapterElementProcessor(eng, mapping,
				 target, rep, targetContext, parentUri, dumpListener);
	}

	/**
	 * Parses the Turtle text into a throwaway in-memory store under a random context with base
	 * "uri:mapping", then builds the Mapping with the target's ValueFactory f. The store is shut
	 * down in finally whether parsing succeeds or not, and each parse or repository failure
	 * becomes an InvalidMappingException.
	 */
	private Mapping readMapping(String mappingString, ValueFactory f) throws InvalidMappingException {
		Repository mappingRepo = null;
		RepositoryConnection mappingRepoConn = null;
		try {
			mappingRepo = new SailRepository(new MemoryStore());
			mappingRepo.initialize();
			mappingRepoConn = mappingRepo.getConnection();
			Resource mappingContext = SesameUtil.getRandomUri(mappingRepoConn.getValueFactory());

			mappingRepoConn.add(new StringReader(mappingString), "uri:mapping", RDFFormat.TURTLE,
					mappingContext);
			return new MappingReader().readMapping(mappingRepoConn, mappingContext, f);
		} catch (RepositoryException e) {
			throw new InvalidMappingException("Couldn't parse the mapping", e);
		} catch (RDFParseException e) {
			throw new InvalidMappingException("Couldn't parse the mapping", e);
		} catch (IOException e) {
			throw new InvalidMappingException("Couldn't parse the mapping", e);
		} finally {
			closeMappingRepo(mappingRepoConn, mappingRepo);
		}
	}

	private String validateAndGetNodeQuery(Mapping mapping) throws InvalidMappingException {
		// Zero class maps fail here as well as two or more; the single map's node query chooses
		// which stream elements are processed.
		if (mapping.getClassMaps().size() != 1) {
			throw new InvalidMappingException("Streaming adapter only supports 1 ClassMap");
		}
		return mapping.getClassMaps().get(0).getNodeQuery();
	}

	public void setDumpListener(DumpListener listener) {
		dumpListener = listener;
	}

	/**
	 * c is null when getConnection failed. Close failures are only logged, so they never replace
	 * an exception already propagating from readMapping.
	 */
	private void closeMappingRepo(RepositoryConnection c, Repository r) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				logger.warn("Couldn't close connection", e);
			}
		}
		try {
			r.shutDown();
		} catch (Exception e) {
			logger.warn("Couldn't close mapping repository", e);
		}
	}
}
