/*
 * Orders version strings with Maven's DefaultArtifactVersion after trimming them. Every boolean
 * helper is derived from compare, so all share its ordering and its NullPointerException on null.
 */
package de.is2.sign.dbmigration;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class MavenVersionCompare {
	
	public boolean isVersionGreater( String versionA, String versionB ) {
	
		// DatabaseMigration's sorted sets use this test as their ordering, so whatever compare
		// treats as equal counts as not greater.
		return compare( versionA, versionB ) > 0;
		
	}
	

	public boolean isVersionSmaller( String versionA, String versionB ) {
	
		return compare( versionA, versionB ) < 0;
		
	}	
	
	
	/**
	 * Maven version ordering: "1.10" is greater than "1.9", and "1.0-SNAPSHOT" is smaller than
	 * "1.0". Null arguments throw NullPointerException.
	 */
	public int compare( String versionA, String versionB ) {
	
		DefaultArtifactVersion artVersionA = new DefaultArtifactVersion( versionA.trim() );
		DefaultArtifactVersion artVersionB = new DefaultArtifactVersion( versionB.trim() );
		return artVersionA.compareTo(artVersionB);
		
	}


	public boolean isVersionSmallerOrEquals(String sourceVersion, String version) {
		// Not greater means smaller or equal: ("1.2", "1.2") and ("1.2", "1.3") both give true.
		return ! isVersionGreater(sourceVersion, version);
	}


	/**
	 * True when versionA is equal to or greater than versionB.
	 */
	public boolean isVersionGreaterOrEquals(String targetVersion, String version) {
		// ("1.4-SNAPSHOT", "1.4") gives false because the snapshot sorts lower, which is why
		// getMigrationVersions strips the suffix first.
		return ! isVersionSmaller( targetVersion, version);
	}


	public boolean isVersionEqual(String targetVersion, String version) {
		return compare(targetVersion, version)==0;
	}		
	
	
}
