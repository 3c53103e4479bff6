/*
 * Stores and looks up the mapping from a server ID to a load-balancing node ID, either in the
 * nodeconfig table through native queries or in a properties file. Settings come from balancing.*
 * properties. init() builds the default file path by substituting the web application name through
 * ServletHelper, so it must run before the file methods. With resolvepartialhostname set, a lookup
 * takes the first stored server ID that is a substring of the given one instead of requiring
 * equality. BalancingCookieHelper chooses the store, reads first and writes only when nothing
 * usable was found.
 */
package de.is2.sign.util;

import de.is2.sign.service.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class taking care of the balancing node configuration (database table nodeconfig or nodetable.properties).
 */
@Component
public class BalancingCookieDAO {
	

    @Value("${balancing.active}")
	private boolean balancingActive;
	
    @Value("${balancing.workerSeperator}")
	private String workerSeperator;
	
    @Value("${balancing.cookieName}")
	private String cookieName;	
	
	/**
	 * Not injected, set only in init(), and null before that.
	 */
	private String defaultPropertyfileLocation;
    /**
     * When blank, both reading and writing use defaultPropertyfileLocation instead.
     */
    @Value("${balancing.propertyfile.location}")
    private String propertyfileLocation;	
	
    @Value("${balancing.resolvepartialhostname}")
	private boolean resolvepartialhostname;	
	
	@Autowired
	ServletHelper servletHelper;

	@PersistenceContext
	private EntityManager em;

	@PostConstruct
	public void init() {
		// With context path "/app" this gives "/etc/conf/app/nodetable.properties".
		this.defaultPropertyfileLocation = servletHelper.process("/etc/conf/#webappname#/nodetable.properties");
	}


	@Transactional(readOnly=true, rollbackFor=Exception.class)
	public String readNodeIDFromDB(String serverID) throws Exception {
		Log.jlog.debug("NodeID auto detection: Reading NodeID from database table nodeconfig for serverid=" + serverID);
		try {
			String ret = null;
		    if (resolvepartialhostname) {
		    	List res = em.createNativeQuery("select serverid from nodeconfig").getResultList();
		    	if (res.isEmpty()) {
		        	throw new IllegalArgumentException("table nodeconfig contains " + res.size() + " rows");
		        }
		    	// Rows come in the order the database returns them. If several stored IDs are
		    	// contained in serverID (e.g. "web" and "web01" for "web01x"), whichever comes
		    	// first wins.
		    	for (String sid : (List<String>)res) {
		    		if (serverID.contains(sid)) {
		    			res = em.createNativeQuery("select nodeid from nodeconfig where serverid=:serverid").setParameter("serverid", sid).getResultList();
		    			// The matched server ID must map to exactly one row. Zero or duplicate
		    			// rows raise an exception instead of returning a value.
		    			if (res.size() != 1) {
		    	        	throw new IllegalArgumentException("table nodeconfig contains " + res.size() + " rows for serverid " + serverID);
		    	        }
		    	    	ret = res.get(0).toString();
		    			return ret;
		    		}
		    	}
		    } else {
		    	List res = em.createNativeQuery("select nodeid from nodeconfig where serverid=:serverid").setParameter("serverid", serverID).getResultList();
		        if (res.size() != 1) {
		        	throw new IllegalArgumentException("table nodeconfig contains " + res.size() + " rows for serverid " + serverID);
		        }
		    	ret = res.get(0).toString();
		    }
			// In partial mode with no stored ID contained in serverID, this returns null without
			// an exception.
			return ret;
		} catch (Exception exp) {
			Log.jlog.debug("NodeID auto detection: Cannot read NodeID-Konfiguration from database." + exp.getMessage());
			// The exception is rethrown after logging, so the caller decides whether a failed
			// lookup is fatal.
			throw exp;
		}
	}
	
	@Transactional(rollbackFor=Exception.class)
	public void writeNodeIDToDB(String serverID, String nodeID) throws Exception {
		Log.jlog.debug("NodeID auto detection: Storing NodeID=" + nodeID + " for serverID=" + serverID + " to database table nodeconfig");
		try {
			// Deleting before inserting replaces any earlier mapping for this server. The
			// transaction rolls back on any exception, so a failing insert also undoes the delete.
			em.createNativeQuery("delete from nodeconfig where serverid=:serverid").setParameter("serverid", serverID)
					.executeUpdate();
			em.createNativeQuery("insert into nodeconfig (serverid,nodeid) values (:serverid,:nodeid)").setParameter("serverid", serverID)
					.setParameter("nodeid", nodeID).executeUpdate();
		} catch (Exception exp) {
			Log.jlog.debug("NodeID auto detection: Cannot write NodeID-Konfiguration to database table nodeconfig." + exp.getMessage());
			throw exp;
		}
	}
	
	public String readNodeIDFromPropertyFile(String serverID) throws Exception {
		Log.jlog.debug("NodeID auto detection: Reading NodeID from property file nodetable.properties for serverid=" + serverID);
		String nodeID = null;
		try {
			Properties props = getPropertyFile();
		    if (resolvepartialhostname) {
		    	// Properties iterates in hash order, not file order, so when several keys are
		    	// substrings of serverID the chosen one is not predictable.
		    	for (Object key : props.keySet()) {
		            if (serverID.contains((String)key)) {
		            	nodeID = props.getProperty((String)key);
		            	break;
		            }
		    	}
		    } else {
		    	// A missing key yields null rather than an exception.
		    	nodeID = props.getProperty(serverID);
		    }
		} catch (Exception exp) {
			Log.jlog.debug("NodeID auto detection: Cannot read NodeID-Konfiguration from property file." + exp.getMessage());
			throw exp;
		}
		return nodeID; 
	}
	
	public Properties getPropertyFile() throws Exception {
		Properties props = null;
		// kann der Pfad zur property file überschrieben worden sein?
		if (StringUtils.isNotBlank(this.propertyfileLocation)) {
			try {
				props = PropertiesLoaderUtils.loadProperties(new FileSystemResource(this.propertyfileLocation));
			} catch (Exception exp) {
				// A configured file that cannot be read is only logged, and the default location
				// is tried next.
				Log.jlog.debug("Cannot read NodeID-Konfiguration from configured property file." + exp.getMessage());
			}
		}
		// falls nicht, Default Speicherort verwenden
		if (null == props) {
			// Errors from the default location propagate to the caller. The default is read only
			// when the configured file was blank or failed to load.
			props = PropertiesLoaderUtils.loadProperties(new FileSystemResource(this.defaultPropertyfileLocation));
		}
		return props;
	}
	
	public void writeNodeIDToPropertyFile(String serverID, String cookieNodeID) throws Exception {
		Properties props = null;
		try {
			// Read failures are ignored, so a missing file starts from an empty set. Entries read
			// from the default file are written to the configured file when one is set.
			props = getPropertyFile();
		} catch (Exception e) {}
		if (null == props) {
			props = new Properties();
		}
		// Properties rejects null values, so callers pass "" for an empty entry.
		props.setProperty(serverID, cookieNodeID);
		FileOutputStream fileOutput = null;
		try {
			File file = null;
			if (StringUtils.isNotBlank(this.propertyfileLocation)) {
				// Wurde ein Speicherort konfiguriert, dann diesen verwenden
				file = new File(this.propertyfileLocation);
				if (!file.exists()) {
					// Datei und ggf. Elternordner anlegen, falls die Datei nicht existiert
					if (null != file.getParentFile() && !file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					// Parent directories and the file are created first, so a fresh installation
					// can write without any setup.
					file.createNewFile();
				}
			} else {
				// wurde der Speicherort der property file nicht gesetzt, wird der Default-Speicherort verwendet
				file = new File(this.defaultPropertyfileLocation);
				// dann muss die property file ggf. erstellt werden und alle Elternordner
				if (!file.exists()) {
					if (null != file.getParentFile() && !file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					file.createNewFile();
				}
			}
			// Stream von der properties-Datei holen und in dieser speichern
			fileOutput = new FileOutputStream(file);
			// store rewrites the whole file from the in-memory entries plus a generated date
			// comment, so any comments and ordering in the existing file are lost.
			props.store(fileOutput, null);
		} catch (Exception exp) {
			Log.jlog.debug("NodeID auto detection: Cannot write NodeID-Konfiguration to database table nodeconfig." + exp.getMessage());
			throw exp;
		} finally {
			if (null != fileOutput) {
				fileOutput.close();
			}
		}
	}
	

	public boolean isBalancingActive() {
		return balancingActive;
	}

	public void setBalancingActive(boolean balancingActive) {
		this.balancingActive = balancingActive;
	}

	public void setWorkerSeperator(String workerSeperator) {
		this.workerSeperator = workerSeperator;
	}
	
	public String getWorkerSeperator() {
		return workerSeperator;
	}


	public String getCookieName() {
		return cookieName;
	}


	public void setCookieName(String cookieName) {
		this.cookieName = cookieName;
	}


	public String getDefaultPropertyfileLocation() {
		return defaultPropertyfileLocation;
	}


	public String getPropertyfileLocation() {
		return propertyfileLocation;
	}


	public boolean isResolvepartialhostname() {
		return resolvepartialhostname;
	}


	public ServletHelper getServletHelper() {
		return servletHelper;
	}
	

}
