/*
 * Immutable pair of a version string and its migration script resource; both are set once in the
 * constructor.
 */
package de.is2.sign.dbmigration;

import org.springframework.core.io.Resource;

/**
 * A migration script together with the version it migrates to, e.g. "v1.2.3" for
 * migrate-db-v1.2.3-ORACLE.sql.
 */
public class VersionedResource {

	private final String version;

	private final Resource resource;

	public VersionedResource( String version, Resource resource ) {
		this.version = version;
		this.resource = resource;
	}

	public String getVersion() {
		return version;
	}

	public Resource getResource() {
		return resource;
	}

}
