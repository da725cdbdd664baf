/*
 * Runs one mapping over an open LDAP connection as a single transaction on the target repository.
 * It applies every resource map, then commits; any failure on the way is recorded in the shared
 * DumpReport and triggers a rollback. After that, the report decides whether transform throws. It
 * can therefore fail even when the rollback succeeded, or when errors were recorded earlier by
 * other users of the same report.
 */
package pl.edu.agh.x2r.ldap;

import com.novell.ldap.LDAPConnection;

import org.openrdf.model.URI;
import org.openrdf.repository.RepositoryException;

import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.RepositoryConnectionWrapper;
import pl.edu.agh.x2r.ldap.mapping.Mapping;

public class TransformationEngine {

	private LDAPConnection conn;
	private String basePath;
	private Mapping mapping;
	private RepositoryConnectionWrapper connWrapper;
	private URI targetContext;
	private java.net.URI ldapServerUrl;
	private DumpReport report;
	
	public TransformationEngine(LDAPConnection conn, String basePath, java.net.URI ldapServerUrl, Mapping mapping, RepositoryConnectionWrapper connWrapper, URI targetContext, DumpReport report) {
		this.conn = conn;
		this.basePath = basePath;
		this.mapping = mapping;
		this.connWrapper = connWrapper;
		this.targetContext = targetContext;
		this.ldapServerUrl = ldapServerUrl;
		this.report = report;
	}
	
	/**
	 * rollback stays true unless both applyMapping and commit complete, so a failed commit is also
	 * rolled back.
	 */
	public void transform() throws TransformationException {

		boolean rollback = true;
		try {
			mapping.applyMapping(conn, basePath, ldapServerUrl, connWrapper, targetContext);
			connWrapper.commit();
			rollback = false;
		} catch (Exception e) {
			report.addToErrorMessage(e);
		} 
		finally {
			rollbackOutputIfNecessary(connWrapper, rollback);
		}

		// Checks the whole report, not only this call's exception, so errors added by the
		// connection wrapper also abort here.
		if (report.errorFound()) {
			throw new TransformationException(report.getErrorMessage());
		}
	
	}

	private void rollbackOutputIfNecessary(RepositoryConnectionWrapper connWrapper,
			boolean rollback) {
		if (rollback) {
			try {
				connWrapper.rollback();
			} catch (RepositoryException e) {
				//this should never happen
				report.addToErrorMessage(e);
			}
		}

	}

	
}
