/*
 * Runs native SQL in transactions of its own and records what each statement returned, and
 * creates, fills and drops the DatabaseVersion table with raw SQL. It also reports whether the
 * configured Hibernate dialect names Oracle or DB2. executeSQL lets exceptions propagate, so the
 * caller decides how to record them.
 */
package de.is2.sign.dbmigration;

import de.is2.sign.service.Log;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("singleton")
public class TransactionalSQLExecutor {

	@PersistenceContext
	private EntityManager em;
	
	
	/**
	 * REQUIRES_NEW suspends any caller transaction, so each statement commits or rolls back alone.
	 * Rows are appended to the caller's list rather than returned.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)		
	public void executeSQL( List<Object[]>  result, String singlestatement ) {
		
		if ( singlestatement.trim().length()>0 ) {
			
			Query query = em.createNativeQuery( singlestatement );
			// Only a leading select is read as a query. It adds a header array holding the
			// statement, then one string array per row. Anything else goes through executeUpdate.
			if ( 	singlestatement.trim().toLowerCase().startsWith( "select" )
			) {
				List resultlist = query.getResultList();
				result.add( new String[]{singlestatement});
				for ( Object resrow: resultlist ) {    			
					List res = new ArrayList();    			
				    // A single-column row arrives as a bare object, so it is wrapped. A null cell
				    // becomes the text null, so every logged cell has a usable toString.
				    for ( Object resdata: resrow instanceof Object[] ? (Object[])resrow : new Object[]{resrow} ){    			        
				        res.add( resdata == null ? "null": resdata.toString() );    			        
				    }
				    result.add( res.toArray(new Object[]{}) );
				}                     						
			} else {
				int rows = query.executeUpdate();
				// Non-query statements report their count, for example {statement, "3 rows
				// affected"}.
				result.add( new String[]{singlestatement, rows + " rows affected"});
			}
			
		}
		
	}
	
	@Transactional(propagation = Propagation.REQUIRES_NEW)		
	public boolean addVersionToVersionTable( String version ) {
		//in oracle ist version ein schlechter name
		String versionstr = "version";
		if ( isOracleDB() ) {
			// On Oracle the column name is double-quoted.
			versionstr = "\"" + versionstr + "\"";
		}
		Query query = em.createNativeQuery( "insert into DatabaseVersion (" + versionstr + ") values (:version)");
		query.setParameter( "version", version );
		// True only when exactly one row was inserted.
		return query.executeUpdate() == 1;
	}    

	@Transactional(propagation = Propagation.REQUIRES_NEW)		
	public boolean createVersionTableIfNotExists( ) {
		//in oracle ist version ein schlechter name
		String versionstr = "version";
		if ( isOracleDB() ) {
			versionstr = "\"" + versionstr + "\"";
		}
		Query query = em.createNativeQuery( "create table DatabaseVersion(" + 
				versionstr + " varchar(255))" );
		try {
			return query.executeUpdate() == 1;
		} catch ( PersistenceException exp ) {
			Log.jlog.info( "DatabaseVersion table not created." ); //table vermutlich bereits vorhanden
			return false;
		}				
	}
    
	public boolean isOracleDB() {
		String dbDialect = (String) em.getEntityManagerFactory().getProperties().get("hibernate.dialect");
		// The match is a case-insensitive substring test on the dialect class name. A missing
		// dialect property gives false.
		return StringUtils.containsIgnoreCase( dbDialect, "oracle");
	}
	
	
	public boolean isDB2DB() {
		String dbDialect = (String) em.getEntityManagerFactory().getProperties().get("hibernate.dialect");
		return StringUtils.containsIgnoreCase( dbDialect, "db2");
	}	
	   
	@Transactional(propagation = Propagation.REQUIRES_NEW)		
	public boolean dropVersionTable( ) {
		Query query = em.createNativeQuery( "drop table DatabaseVersion");				
		return query.executeUpdate() == 1;
	}

	
	public EntityManager getEm() {
		return em;
	}

	
	public void setEm(EntityManager em) {
		this.em = em;
	}
	
	
	

}
