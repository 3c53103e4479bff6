/*
 * The constructor resolves the dialect from the configuration's properties and builds a managed
 * connection helper from the dialect defaults overlaid by those properties. validate then opens a
 * connection, reads its metadata and lets the configuration compare the mappings against it,
 * releasing the connection in every case.
 */
package org.hibernate.tool.hbm2ddl;

import de.is2.sign.service.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;

/**
 * Validates the database schema against the mappings like Hibernate's SchemaValidator, but
 * lets every failure through: SchemaValidator only logs a SQLException (e.g. no connection or
 * unreadable metadata), here it is thrown as HibernateException. Lives in Hibernate's package
 * because ConnectionHelper and ManagedProviderConnectionHelper are package-private.
 */
public class AgressiveSchemaValidator {

	private final Configuration configuration;

	private final Dialect dialect;

	private final ConnectionHelper connectionHelper;

	public AgressiveSchemaValidator(Configuration cfg) throws HibernateException {
		this.configuration = cfg;
		dialect = Dialect.getDialect( cfg.getProperties() );
		Properties props = new Properties();
		props.putAll( dialect.getDefaultProperties() );
		// Configured properties are added after the dialect defaults, so a key set in both keeps
		// the configured value.
		props.putAll( cfg.getProperties() );
		connectionHelper = new ManagedProviderConnectionHelper( props );
	}

	/**
	 * Throws HibernateException on the first table, column or sequence that does not match and
	 * on any SQLException while reading the metadata.
	 */
	public void validate() throws HibernateException {
		try {
			connectionHelper.prepare( false );
			Connection connection = connectionHelper.getConnection();
			DatabaseMetadata meta = new DatabaseMetadata( connection, dialect, configuration, false );
			configuration.validateSchema( dialect, meta );
		}
		catch (SQLException e) {
			// The cause is kept. A HibernateException raised by the schema comparison itself
			// passes through unwrapped.
			throw new HibernateException( "Schema validation failed: " + e.getMessage(), e );
		}
		finally {
			try {
				// A failed release is only logged, because an exception thrown from this finally
				// block would replace the validation result or the exception already on its way
				// out.
				connectionHelper.release();
			}
			catch (SQLException e) {
				Log.jlog.warn( "Unable to release the connection after schema validation", e );
			}
		}
	}

}
