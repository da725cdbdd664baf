/*
 * Unchecked wrapper for a failure while adding statements produced from LDAP data.
 */
package pl.edu.agh.x2r.ldap.mapping;

public class LdapAddStatementException extends RuntimeException {

	private static final long serialVersionUID = -6553289777337372528L;

	public LdapAddStatementException(Throwable e) {
		super(e);
	}

}
