/*
 * Brings a database schema up to the application version by running versioned SQL scripts from the
 * classpath, or builds the schema from the mapped entities. doMigration takes the stored database
 * version as source and the application version as target. It picks the script versions between
 * them and loads each script for the configured database type. It hands the statements one by one
 * to TransactionalSQLExecutor and collects the per-statement results, caught exceptions included,
 * per version for hasErrors, getErrorMessage and logMessages. Script list, sorted versions,
 * application version and database version are cached in fields of this singleton.
 */
package de.is2.sign.dbmigration;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.DatabaseVersion;
import de.is2.sign.service.model.accessor.DatabaseVersionDAO;
import de.is2.sign.service.rest.json.JSONBasicResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.metamodel.ManagedType;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.cfg.NamingStrategy;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.internal.util.config.ConfigurationHelper;
import org.hibernate.tool.hbm2ddl.AgressiveSchemaValidator;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class DatabaseMigration {

	private static final String MIGRATIONSCRIPTSFOLDER = "db-migration-scripts";
	//migrate-db-v1.2.3-ORACLE.sql
	private static final String MIGRATIONSCRIPTSPREFIX = "migrate-db-";
	private static final String MIGRATIONSCRIPTSSUFFIX = ".sql";
		
	@PersistenceContext
	private EntityManager em;

	@Autowired
	@Qualifier("mavenVersionCompare")
	MavenVersionCompare versionCompare;
	
	@Autowired
	@Qualifier("transactionalSQLExecutor")
	TransactionalSQLExecutor sqlExecutor;	
	
	/**
	 * Uppercased, this selects the script file names, for example ORACLE in
	 * migrate-db-...-ORACLE.sql.
	 */
	@Value("${database.databasetype}")
	String databaseType;

	@Value("${database.password}")
	String databasePassword;
	
	URL[] scripturllist;

	/**
	 * Filled on the first getMigrationScriptList call. The setter can replace it, which changes
	 * what the version lookups see.
	 */
	private Resource[] scriptList;	
	/**
	 * Built once by getAllMigrationScriptVersionsSorted and reused while non-null.
	 */
	private SortedSet<String> scriptVersionList;

	/**
	 * Holds only the version derived from script names. A manifest version is never stored here.
	 */
	private String currentAppVersion;
	/**
	 * Stays null, and is queried again, until the DAO returns a non-null version.
	 */
	private String currentDBVersion;
	
	@Autowired
	@Qualifier("databaseVersionDAO")
	private DatabaseVersionDAO dbVersiondao;
	
	//Gibt null, wenn keine Quellversion bekannt ist
	protected HashMap<String, List<Object[]>> doMigration(String sourceVersion, String targetVersion ) throws IOException {

		Log.jlog.info("Starting DB Migration source version " + sourceVersion );
		Log.jlog.info("Starting DB Migration target version " + targetVersion );

		// With no stored source version nothing runs and nothing is written, so callers get null
		// rather than an empty map.
		if (sourceVersion==null) {
			return null;
		}
		
		Set<String> migrationVersions = getMigrationVersions( sourceVersion, targetVersion );
		List<Object[]> result;
		HashMap<String, List<Object[]>> results = new HashMap<String, List<Object[]>>();
		
		for ( String migStep: migrationVersions ) {
			
			// If no script exists for this database type, this yields null, and executeSQL turns
			// that into an empty result list.
			String script = getScriptForVersion( migStep );
			
			Log.jlog.info("DB Migration to v" + migStep + "..." );
			
			// Statement failures are caught inside executeSQL, so the loop goes on to the next
			// version.
			result = executeSQL(script);
			
			Log.jlog.info("DB Migration to v" + migStep + " finished" );			

			results.put(migStep, result);
		}
		
		// The target is written unchanged, including any -SNAPSHOT suffix that
		// getMigrationVersions strips only for comparing, and it is written even if statements
		// failed.
		addVersionToVersionTable( targetVersion );
		// results is a HashMap, so versions are logged in hash order, not version order.
		logMessages( results ); // immer loggen unabhaengig vom ergebnis

		return results;
		
	}

	
	protected String getScriptForVersion( String version ) throws IOException {
		// For version 2.0 and databaseType db2 this is
		// db-migration-scripts/migrate-db-2.0-DB2.sql.
		ClassPathResource ressource = new ClassPathResource (MIGRATIONSCRIPTSFOLDER +
				"/" + MIGRATIONSCRIPTSPREFIX +
				version + "-"+  databaseType.toUpperCase() + MIGRATIONSCRIPTSSUFFIX);
		if ( ressource.exists() ) {
			return IOUtils.toString( ressource.getInputStream(), "UTF-8");
		} else {
			return null;
		}		
	}
	

	public HashMap<String, List<Object[]>> doMigration() throws IOException {
		
		return doMigration( getCurrentDatabaseVersionCached(), getCurrentApplicationVersion() );
		
	}
	
	public String getCurrentApplicationVersion()  throws IOException {
		if ( currentAppVersion != null ) {
			return currentAppVersion;
		}
		// A non-blank Implementation-Version from the jar manifest wins. It is returned without
		// caching, so each call reads it again.
		String versionFromManifest = getClass().getPackage().getImplementationVersion();
		if ( versionFromManifest!=null && !versionFromManifest.trim().isEmpty() ) {
			return versionFromManifest;
		}
		Set<String> scriptVersions = getAllMigrationScriptVersionsSorted();
		String[] asArray = scriptVersions.toArray(new String[]{});
		if ( asArray.length>0 ) {
			// Script versions 1.0 and 1.1 give 1.1-SNAPSHOT. getMigrationVersions strips the
			// suffix, so it compares against 1.1.
			currentAppVersion = asArray[asArray.length-1]+"-SNAPSHOT";
		} else {
			// Without any scripts the version is the text undefined, and that is what
			// createDatabase records.
			currentAppVersion = "undefined";
		}
		Log.jlog.debug("Application version is "+currentAppVersion);
		return currentAppVersion;
	}
	
	//Gibt null, wenn keine Quellversion bekannt ist
	protected HashMap<String, List<Object[]>> doMigration( String targetVersion ) throws IOException {
		
		return doMigration( getCurrentDatabaseVersionCached(), targetVersion );
		
	}
		
	public Resource[] getMigrationScriptList() throws IOException {
		if ( scriptList == null ) {
			PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			// classpath*: collects matching files from every classpath root, not only the first
			// one.
			scriptList = resolver.getResources("classpath*:" + MIGRATIONSCRIPTSFOLDER +
					"/" + MIGRATIONSCRIPTSPREFIX + "*-"+ databaseType.toUpperCase() + MIGRATIONSCRIPTSSUFFIX);
			// Opening and closing each stream makes an unreadable resource throw IOException on
			// this first call.
			for ( Resource script: scriptList) script.getInputStream().close();				
		}
		return scriptList;
	}
	
	
	public Set<VersionedResource> getMigrationScriptListSorted() throws IOException {
		
		SortedSet<VersionedResource> ret = createResourceSortedSet();

		//migrate-db-v1.2.3-ORACLE.sql
		Pattern pattern = Pattern.compile( ".*"+Pattern.quote(MIGRATIONSCRIPTSPREFIX) + "(.*)"+Pattern.quote("-"+ databaseType.toUpperCase()+ MIGRATIONSCRIPTSSUFFIX));
		Matcher matcher;
		
		for ( Resource script: getMigrationScriptList() )  {
			matcher = pattern.matcher( script. getFilename() );
			matcher.find();
			String version = matcher.group(1);
			ret.add( new VersionedResource( version, script) );
		}				
		return ret;
	}	
		
	
	public Set<String> getAllMigrationScriptVersionsSorted() throws IOException {
		
		if ( scriptVersionList == null ) {		
			// Built from the same filename pattern as getMigrationScriptListSorted and ordered by
			// versionCompare.
			scriptVersionList = createVersionSortedSet();

			//migrate-db-v1.2.3-ORACLE.sql
			Pattern pattern = Pattern.compile( ".*" + Pattern.quote(MIGRATIONSCRIPTSPREFIX) + "(.*)" + Pattern.quote("-"+ databaseType.toUpperCase()+ MIGRATIONSCRIPTSSUFFIX));
			Matcher matcher;
			
			for (Resource script: getMigrationScriptList() ) {
				matcher = pattern.matcher( script.getFilename() );
				matcher.find();				
				scriptVersionList.add( matcher.group(1) );
			}			
		}
		return scriptVersionList;
	}
	
	
	public Set<String> getMigrationVersions( String sourceVersion, String targetVersion ) throws IOException {
		
		// The match ignores case, so 1.4-SNAPSHOT and 1.4-snapshot both compare as 1.4.
		targetVersion = targetVersion.replaceAll("(?i)-snapshot", "");
		
		Set<String> versions = getAllMigrationScriptVersionsSorted();
		
		SortedSet<String> found = createVersionSortedSet();
		for ( String version: versions ) {
			// A script version is kept when versionCompare puts it at or below the target and
			// strictly above the source. The script for the stored version itself is therefore not
			// run again.
			if ( 	versionCompare.isVersionGreaterOrEquals( targetVersion, version ) &&
					versionCompare.isVersionSmaller(				 sourceVersion, version ) ) {
				found.add( version );
			}			
		}		
		
		return found;
		
	}
	

	protected SortedSet<String> createVersionSortedSet() {
		return new TreeSet<String>( new Comparator<String>() {			
			@Override
			public int compare(String o1, String o2) {
				// Ascending order: o1 sorts after o2 exactly when isVersionGreater(o1, o2) holds.
				// The last element is the highest version, which getCurrentApplicationVersion
				// relies on.
				return versionCompare.isVersionGreater(o1, o2) ? 1: -1;
			}
		});
	}
	
	protected SortedSet<VersionedResource> createResourceSortedSet() {
		return new TreeSet<VersionedResource>( new Comparator<VersionedResource>() {			
			@Override
			public int compare(VersionedResource o1, VersionedResource o2) {
				return versionCompare.isVersionGreater(o1.getVersion(), o2.getVersion()) ? 1: -1;
			}
		});
	}
	
	
	/**
	 * Null or blank input gives an empty list. Each result entry is an Object array: a statement
	 * with its exception, a statement with a row count, or a select header followed by its rows.
	 */
	protected List<Object[]> executeSQL( String statements ) {
		
		List<Object[]> result = new ArrayList<Object[]>();
		
		if ( statements == null || statements.trim().isEmpty() ) {
			return result;
		}
		
		String statement;
		
		// Statements are split at every semicolon, so scripts may use semicolons only as statement
		// terminators.
		String[] statementlist =  statements.split( ";" );
		for ( String singlestatement: statementlist ) {
			
			// Line breaks become spaces first. The pair replacement runs in one pass, so four
			// spaces shrink to two, not to one.
			singlestatement = singlestatement.
					  replaceAll( "[\n\r]", " " ).
				  	  replaceAll( "\\s\\s", " " ).trim();
			try {
				// Line breaks are gone by now, so a fragment starting with // or # is skipped
				// whole, including any statement after the comment up to the next semicolon.
				if ( singlestatement.length() > 0 && !singlestatement.startsWith("//") && !singlestatement.startsWith("#") ) {
					
					// Oracle and DB2 get the statement without a terminator. Other databases get
					// ";\n" appended.
					if ( sqlExecutor.isOracleDB() || sqlExecutor.isDB2DB() ) {
						statement = singlestatement;
					} else {
						statement = singlestatement+";\n";
					}
		
					// sqlExecutor is a separate bean whose executeSQL runs in a new transaction,
					// so each statement commits or rolls back on its own.
					sqlExecutor.executeSQL(result, statement);
				}
			} catch ( Exception exp ) {				
				// The failing statement is stored with its exception and the remaining statements
				// still run. hasErrors later decides which failures count.
				result.add( new Object[]{singlestatement, exp} );
			}
						
		}			
		return result;
	}
	
	
	public List<Object[]>  importSchema( InputStream scriptStream ) throws IOException, SQLException, URISyntaxException {
		Log.jlog.info("Importing script into database...");

		// The stream is read fully as UTF-8 but not closed here. The caller keeps ownership of it.
		return executeSQL( IOUtils.toString( scriptStream, "UTF-8") );
		
	}		
	
	
	protected String getSchemaName() throws SQLException, MalformedURLException, URISyntaxException {
		// The casts require the entity manager factory to be Hibernate's.
		SessionFactory sf = ((HibernateEntityManagerFactory)em.getEntityManagerFactory()).getSessionFactory();
		SessionFactoryImplementor sfi = (SessionFactoryImplementor) sf;			
		Connection connection = sfi.getConnectionProvider().getConnection();
		String url;
		try {
			url = connection.getMetaData().getURL();
		} finally {
			// The connection goes back to the provider even if reading the metadata fails.
			sfi.getConnectionProvider().closeConnection( connection );
		}
		return new File( new URI( new URI( url ).getSchemeSpecificPart() ).getPath() ).getName();		
	}
	
	
	public void logMessages(List<Object[]> list) {
		
		if ( list==null ) return;
		
		for (Object[] elem: list ) {
			// If any element of a row is a Throwable, the whole row, statement included, is logged
			// at error level. Otherwise the row is logged at info level.
			boolean err = false;
			for ( Object str: elem ) {
				if ( str instanceof Throwable ) {
					err = true;
					break;					
				}
			}
			if ( err ) {
				for ( Object str: elem ) {
					Log.jlog.error( str.toString() );
				}
			} else {
				for ( Object str: elem ) {
					Log.jlog.info( str.toString() );
				}				
			}
		}// elem
	}
	
	
	/** Ignoriert folgende Exceptions:
	 *  - ORA-01430: column being added already exists in table:
	 *    Fehler beim Hinzufuegen von Spalten, die bereits existieren
	 */
	public boolean hasErrors(List<Object[]> list) {
		
		if ( list!=null ) {
		
			for ( Object[] elem: list ) {
				for ( Object str: elem ) {					
					if ( str instanceof Throwable ) {
						String msg = str.toString().toLowerCase();
						// A throwable is ignored when its lowercased text holds one of these
						// markers, or when it wraps an SQLGrammarException with error code 2705.
						// The first other throwable makes the list count as failed.
						if ( 	msg.contains("ora-01430") || //Oracle
								msg.contains("duplicate column") ||
								msg.contains("sqlcode=-204") || //DB2
								msg.contains("sqlcode=-612") || //DB2
								(
										str instanceof PersistenceException && 
										((PersistenceException)str).getCause() instanceof SQLGrammarException && 
										((SQLGrammarException)((PersistenceException)str).getCause()).getSQLException().getErrorCode()==2705
								)
						) {
							// ignorieren, es existiert bereits
						} else {							
							return true;
						}
					}					
				}
			}			
		}
		
		return false;		
	}	
	

	/** Ignoriert folgende Exceptions:
	 *  - ORA-01430: column being added already exists in table:
	 *    Fehler beim Hinzufuegen von Spalten, die bereits existieren
	 */
	public String getErrorMessage(List<Object[]> list) {

		if ( list!=null ) {		
			for ( Object[] elem: list ) {
				for ( Object str: elem ) {					
					if ( str instanceof Throwable ) {
						String msg = str.toString().toLowerCase();
						// This filter is the same as in hasErrors, so the two agree on which
						// throwable is reported.
						if ( 	msg.contains("ora-01430") || //Oracle
								msg.contains("duplicate column") ||
								msg.contains("sqlcode=-204") || //DB2
								msg.contains("sqlcode=-612") || //DB2								
								(
										str instanceof PersistenceException && 
										((PersistenceException)str).getCause() instanceof SQLGrammarException && 
										((SQLGrammarException)((PersistenceException)str).getCause()).getSQLException().getErrorCode()==2705
								)								
						) {
							// ignorieren, es existiert bereits
						} else {							
							// Returns the message of the first throwable that is not ignored.
							// Throwable.getMessage can be null.
							return ((Throwable)str).getMessage();
						}
					}					
				}
			}			
		}
		
		return "";				
	}

	
	public void validateSchema() throws HibernateException, Exception  {
    	// The configuration is rebuilt from the live factory properties plus every managed entity
    	// type, then passed to AgressiveSchemaValidator.
    	Ejb3Configuration ejb3Configuration = new Ejb3Configuration();
        ejb3Configuration.configure( em.getEntityManagerFactory().getProperties() );
        for ( ManagedType<?> type: em.getEntityManagerFactory().getMetamodel().getManagedTypes() ) {
        	ejb3Configuration.addAnnotatedClass( type.getJavaType() );
        }
        new AgressiveSchemaValidator(ejb3Configuration.getHibernateConfiguration()).validate();
	}				
        
	
	public void addVersionToVersionTable( String version ) {
		DatabaseVersion dbVersion = new DatabaseVersion( version );
		// deleteOtherVersions gets the new entry before that entry is saved.
		getDbVersiondao().deleteOtherVersions(dbVersion );
		getDbVersiondao().save( dbVersion );
	}
	


	public void logMessages(HashMap<String, List<Object[]>> messages) {

		for ( Map.Entry<String, List<Object[]>> elem: messages.entrySet() ) {
			Log.jlog.info( elem.getKey() );
			logMessages( elem.getValue() );
		}		
		
	}



	public String getCurrentDatabaseVersionCached() {		
		if ( currentDBVersion != null ) {
			return currentDBVersion;
		}
		// A null from the DAO is not cached. doMigration and createDatabase do not refresh this
		// field, so it keeps the first non-null value read.
		currentDBVersion = getDbVersiondao().getLatestVersion();
		return currentDBVersion;
	}


	public int deleteDatabaseVersion() {
		
		return getDbVersiondao().deleteOtherVersions( new DatabaseVersion( "" ) );
	}



	public String getDatabaseType() {		
		// Returns the Hibernate dialect property, not the databaseType field used for script
		// names.
		return em.getEntityManagerFactory().getProperties().get("hibernate.dialect").toString();
	}

	public void createDatabaseIfAbsent() {
		/*
		 * If latest version throws an exception no version table is found
		 * -> the database has to be newly created
		 */
		try {
			dbVersiondao.getLatestVersion();			
		}catch (PersistenceException e) {
			// Any PersistenceException from the lookup triggers a full create. The JSONBasicResult
			// it returns is discarded here.
			createDatabase();
		}
	}

	public JSONBasicResult createDatabase() {
		
		JSONBasicResult ret = new JSONBasicResult();
		try {
			Configuration cfg = createHibernateConfiguration();		
			SchemaExport schemaExport = new SchemaExport( cfg );
			
			// The drop runs first, then execute with justDrop false and justCreate true, so the
			// create does not drop again. Both print the DDL and run it against the database.
			dropSchema( schemaExport );
			createSchemaWithoutDroppingFirst( schemaExport );
			
			// SchemaExport collects DDL failures in getExceptions instead of throwing, so they are
			// checked here.
			boolean hasErrors = schemaExport.getExceptions()!=null && schemaExport.getExceptions().size()>0;
			
			if ( hasErrors ) {
				logExceptions( schemaExport, "Error creating Database");
				String message = "Es sind Fehler bei der Erstellung der Datenbank aufgetreten! Siehe Logfile.";
				setResultToError(ret, message);
			} else {
				//Fuer zukuenftige migrationen eintragen, dass das aktuelle Datenbankschema den aktuellen Versionenstand hat. 
				addVersionToVersionTable(getCurrentApplicationVersion());
				ret.setError(0);
				ret.setMessage("ok");
			}
		} catch (Exception thrown) {
			Log.jlog.fatal("Error creating Database", thrown);
			String localizedMessage = thrown.getLocalizedMessage();
			// A blank localized message falls back to toString, so the result always carries some
			// text.
			String errorMessage = StringUtils.isNotBlank( localizedMessage ) ? localizedMessage: thrown.toString();
			setResultToError(ret, errorMessage);
		}
		return ret;
	}
	
	
	public Configuration createHibernateConfiguration() throws InstantiationException, IllegalAccessException, ClassNotFoundException {		
		Configuration cfg = new Configuration();
		// Copying every factory property lets the Configuration open its own connections for
		// SchemaExport.
		cfg.getProperties().putAll( em.getEntityManagerFactory().getProperties() );
		// The factory hands out a set password masked as "****"; the connections made from cfg need the real one.
		if ( cfg.getProperty( Environment.PASS ) != null ) {
			cfg.setProperty( Environment.PASS, databasePassword );
		}
        for ( ManagedType<?> type: em.getEntityManagerFactory().getMetamodel().getManagedTypes() ) {
        	cfg.addAnnotatedClass( type.getJavaType() );
        }
        Environment.verifyProperties( cfg.getProperties() );
        // Placeholders in property values are resolved before the properties are used.
        ConfigurationHelper.resolvePlaceHolders( cfg.getProperties() );
        String namingStrategy = cfg.getProperty("hibernate.NamingStrategy");
        if (StringUtils.isNotBlank( namingStrategy )) {
        	// The named class is created by reflection and needs a public no-argument constructor.
        	cfg.setNamingStrategy( (NamingStrategy) Class.forName( namingStrategy ).newInstance() );
        }
		return cfg;
	}

	
	private void setResultToError(JSONBasicResult ret, String message) {
		ret.setError(1);
		ret.setMessage( message );
	}

	
	private void logExceptions(SchemaExport schemaExport, String message) {
		// Each exception is logged twice: once with its stack trace, then as a one-line message in
		// a second pass.
		for ( Object exp: schemaExport.getExceptions() ) {
			Log.jlog.fatal( message, (Throwable) exp);						
		}				
		for ( Object exp: schemaExport.getExceptions() ) {
			Log.jlog.fatal( message + ": " + ((Throwable) exp).getMessage() );						
		}
	}


	private void dropSchema(SchemaExport schemaExport) {
		schemaExport.drop( true, true );
	}


	private void createSchemaWithoutDroppingFirst(SchemaExport schemaExport) {
		schemaExport.execute( true, true, false, true );
	}
	

	public EntityManager getEm() {
		return em;
	}


	public void setEm(EntityManager em) {
		this.em = em;
	}


	public void setDatabaseType( String databaseType ) {
		this.databaseType = databaseType;
	}


	public Resource[] getScriptList() {
		return scriptList;
	}


	public void setScriptList( Resource[] scriptList ) {
		this.scriptList = scriptList;
	}


	public SortedSet<String> getScriptVersionList() {
		return scriptVersionList;
	}


	public void setScriptVersionList( SortedSet<String> scriptVersionList ) {
		this.scriptVersionList = scriptVersionList;
	}

	
	public void setDbVersiondao(DatabaseVersionDAO dbVersiondao) {
		this.dbVersiondao = dbVersiondao;
	}


	public DatabaseVersionDAO getDbVersiondao() {
		return dbVersiondao;
	}



}
