/*
 * Holds every live Session in an in-memory ConcurrentHashMap keyed by session ID, and answers
 * lookups by ID, user and Aushaendigung confirmation token by scanning that map. After
 * construction, two background threads start. One ends expired sessions at a configured interval;
 * the other passes every session to SmartphoneNotificationCleanup every ten seconds.
 * shutdownCleanUpThreads interrupts both. Ending a session means expire, delete, detaching it from
 * its session DAO and removing it from the map; when load balancing is active, its row is also
 * deleted through SessionNodeDAO. Most user lookups compare against the lower-cased, trimmed name,
 * the form createSession passes to the factory.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.CLIENTPLATFORM;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ImageStorage;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.helper.SmartphoneNotificationCleanup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

/**
 * Store for all the sessions (db, cache) 
 *
 */
@Component
@Scope("singleton")
public class SessionStore implements ISessionStore {

	@Autowired
	@Qualifier(value="inSignSessionFactory")
	private InSignSessionFactory inSignSessionFactory;

	@Autowired
	private SessionNodeDAO sessionNodeDAO;

	// in-memory cache of all sessions, keyed by session id
	private final ConcurrentHashMap<String, Session> sessionMap = new ConcurrentHashMap<String, Session>();

	@Id
	@GeneratedValue
	private Long dbid;

	/**
	 * Sweep interval in minutes; null or 0 makes the cleanup thread fall back to five minutes.
	 */
	@Value("${sessionstore.cleanupintervall_minutes}")
	private Long cleanupintervallminutes;

	@Autowired
	@Qualifier("smartphoneNotificationCleanup")
	private transient SmartphoneNotificationCleanup smartphoneNotificationCleanup;

	private transient Thread sessionCleanupThread;
	private transient Thread clientsCleanupThread;

	/**
	 * Beendet und entfernt abgelaufene Sessions (oder alle, wenn expiredOnly false ist)
	 */
	public void cleanupSessions(boolean expiredOnly) throws Exception {
		Log.jlog.info("Start session-cleanup...");
		// The ConcurrentHashMap iterator tolerates concurrent puts and removes, so sessions added
		// during the walk may or may not be seen.
		Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();

		// Taken at the start, so the log reports "2 of 10" even if the map changes during the
		// walk.
		int cnt = sessionMap.size();
		int expiredcnt = 0;
		while(it.hasNext()) {
			try {
				Map.Entry<String, Session> entry = it.next();
				Session session = entry.getValue();

				boolean expired = session.isExpired();

				if((expired==true) || (!expiredOnly)) {
					expiredcnt++;
					
					
					// The counter is raised before expire. If expire or a later step throws, the
					// exception is rethrown below, the entry stays in the map and the next sweep
					// tries again; from the fourth attempt, expire is skipped and the session goes
					// straight to delete.
					session.setPersistingRetryCount( session.getPersistingRetryCount() + 1 );
					// nach mehr als 3 Versuchen nicht mehr expiren
					if(session.getPersistingRetryCount() <= 3) {
						session.expire();
					}	
				
					session.delete();
					session.getSessionConfigImmutable().getSessiondao().detach(session);
					
					// Removing through the iterator lets the walk go on with the next entry.
					it.remove();
					
					// Node rows are removed only in balancing mode, the same condition
					// SessionNodeDAO.cleanUp checks.
					if(sessionNodeDAO.getBalancingCookieHelper().isBalancingActive()){
						sessionNodeDAO.remove(session.getId());	
					}
				} 

			} catch (Exception e) {				
				Log.jlog.error("Error while session cleanup", e);
				// Rethrowing aborts the whole sweep, so sessions after the failing one wait for
				// the next interval.
				throw e;
			}
		}
		Log.jlog.info("Session-Cleanup done. " + expiredcnt +" of "+cnt+" sessions expired.");
		
	}

	@PostConstruct
	public void startCleanupThreads(){
		// beseitigt ueberzaehlige sessions
		// TODO: Muss noch auf aktive Session gecheckt werden
		sessionCleanupThread = new Thread(){
			@Override
			public void run() {
				Log.jlog.info("Thread: garbageSessionCollector gestartet");
				try{
					// The loop ends when sleep is interrupted; the InterruptedException is caught
					// outside the loop, so one interrupt stops the thread for good.
					while ( !this.isInterrupted() ) {
						synchronized(this){
							if(cleanupintervallminutes != null && cleanupintervallminutes.intValue() != 0) {
								// Minutes to milliseconds in int arithmetic: 5 gives 300000, the
								// same as the fallback.
								sleep(cleanupintervallminutes.intValue() * 1000 * 60);
							} else {
								Log.jlog.warn("sessionstore.cleanupintervall_minutes not configured. Using default value of 5 minutes.");
								sleep(300000);
							}
						}
						try {
							// A failed sweep is logged and the thread keeps running to the next
							// interval.
							cleanupSessions(true);
						} catch (Exception e) {
							Log.jlog.error("Error while ending garbageSessionCollector", e);
						}
					}
				}catch(InterruptedException inta){
					Log.jlog.error("Session-Cleanup thread interuppted");
				}
			}
		};
		sessionCleanupThread.setName("inSign-session-cleanup");
		// A daemon does not keep the JVM alive; the client thread below is not marked daemon and
		// runs until it is interrupted.
		sessionCleanupThread.setDaemon(true);
		sessionCleanupThread.start();

		//Ab an das Mobilgeraet beseitigen wenn nicht vorhanden
		// TODO: Muss noch auf aktive Session gecheckt werden
		clientsCleanupThread = new Thread(){
			@Override
			public void run() {
				Log.jlog.info("Thread: garbageClientCollector gestartet");
				try{
					while ( !this.isInterrupted() ) {
						synchronized( this ) {
							sleep( 10000 );
						}

						Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet( ).iterator( );
						while ( it.hasNext( ) ) {
							Map.Entry<String, Session> entry = it.next( );
							// Every cached session is handed over each round, whatever its state;
							// an exception from cleanup is not caught here and ends this thread.
							smartphoneNotificationCleanup.cleanup( entry.getValue() );
						}
					}
				}catch(InterruptedException inta) {
					Log.jlog.error("Clients-Cleanup thread interuppted");
				}
			}
		};
		clientsCleanupThread.setName("inSign-client-cleanup");
		clientsCleanupThread.start();	
	}

	/* (non-Javadoc)
	 * @see de.is2.sign.service.model.accessor.ISessionStore#createSession(java.lang.String, java.lang.String, de.is2.sign.service.model.CLIENTPLATFORM)
	 */
	@Override
	public Session createSession(String sessionid, String user, CLIENTPLATFORM clientType) {
		//sorgt fuer jvm-caching

		//diese Funktion wird bei der neuanlage einer session verwendet

		Session session = getSessionFactory().createSession(sessionid, user.toLowerCase().trim(), clientType);
		// A second session with an existing ID is refused with DuplicateKeyException rather than
		// replacing the cached one.
		if(false == sessionMap.containsKey(session.getId())) {
			sessionMap.put(session.getId(), session);
			return session;
		} else 
			throw new DuplicateKeyException("duplicate sessionid");
	}

	public InSignSessionFactory getSessionFactory() {
		return inSignSessionFactory;
	}

	@Override
	public Session getSession(String id) {
		// Looks only at the cache and returns null for an unknown ID; the database is not
		// consulted.
		return sessionMap.get(id);
	}

	/**
	 * Loescht alle sessions und loest sie vom session-dao
	 */
	@Override
	public void delete() {
		// Deletes and detaches every session but leaves the entries in the map.
		Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Session> entry = it.next();    
			entry.getValue().delete();
			entry.getValue().getSessionConfigImmutable().getSessiondao().detach(entry.getValue());
		}
	}


	@Override
	public void deleteSession(String id) {
		if(sessionMap.containsKey(id)) {
			Session session = sessionMap.get(id);
			session.delete();
			sessionMap.remove(id);		
			session.getSessionConfigImmutable().getSessiondao().detach(session);
		}
	}


	/**
	 * 
	 * Alle sessions eines users die gerade in memory sind
	 * 
	 *
	 */
	@Override
	public List<Session> getUsersSessions(String userName){
		ArrayList<Session> ret = new ArrayList<Session>();
		Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Session> entry = it.next();
			// The stored user is compared with the lower-cased, trimmed argument, so " USER1 "
			// finds sessions stored as "user1".
			if(entry.getValue().getUser().equals(userName.toLowerCase().trim())) {
				ret.add(entry.getValue());
			}					
		}
		
		// Oldest first, by ascending creation date.
		Collections.sort(ret, new Comparator<Session>() {
			 
            @Override
            public int compare(Session o1, Session o2) {
                return o1.getCreated().compareTo(o2.getCreated());
            }
		});
		return ret;
	}

	@Override
	public Session getLatestCreatedUsersSession(String userName) {
		Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		Date mrutime = null;
		Session mrusession = null;
		while(it.hasNext()) {
			Map.Entry<String, Session> entry = it.next();
			if(entry.getValue().getUser().equals(userName.toLowerCase().trim())) {
				// Strict after keeps the first session found when two share a creation time; the
				// map's iteration order decides which one that is.
				if(mrutime == null 
						|| entry.getValue().getCreated().after(mrutime)){
					mrutime = entry.getValue().getCreated();
					mrusession = entry.getValue();
				}
			}				
		}
		return mrusession;
	}

	/* (non-Javadoc)
	 * @see de.is2.sign.service.model.accessor.ISessionStore#getLastUsedUsersSession(java.lang.String)
	 */
	@Override
	public Session getLastUsedUsersSession(String userName) {
		Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		Date mrutime = null;
		Session mrusession = null;
		while(it.hasNext()) {
			Map.Entry<String, Session> entry = it.next();
			// Unlike the other user lookups, this one compares case-insensitively and only trims
			// the argument; the latest touched date wins.
			if(entry.getValue().getUser().equalsIgnoreCase(userName.trim())) {
				if(mrutime == null 
						|| entry.getValue().getTouched().after(mrutime)) {
					mrutime = entry.getValue().getTouched();
					mrusession = entry.getValue();
				}
			}				
		}
		return mrusession;
	}

	@Override
	protected void finalize() throws Throwable {
		// Interrupts the cleanup threads if the store is garbage-collected without the @PreDestroy
		// call having run.
		shutdownCleanUpThreads();

		super.finalize();
	}


	@PreDestroy
	public void shutdownCleanUpThreads() {
		Log.jlog.info("Beende alle cleanup threads...");

		if (sessionCleanupThread != null)
			sessionCleanupThread.interrupt();

		if (clientsCleanupThread != null)
			clientsCleanupThread.interrupt();		
	}
	
	@Override
	public void addSession(final Session session) {
		// Restamps created and touched so the session counts as new, while putSession below keeps
		// its dates; both overwrite an entry with the same ID.
		session.setCreated(new Date());
		session.touch();
		sessionMap.put(session.getId(), session);
	}

	@Override
	public void putSession(final Session session) {
		sessionMap.put(session.getId(), session);
	}


	@Override
	public void removeAllWaitingSignClients(String userName
			, String clientType) {
		removeWaitingSignClient(userName, clientType, null);
	}
	@Override
	public void removeWaitingSignClient(String userName
			, String clientType, String pairingToken) {
		Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Session> entry = it.next();
			if(entry.getValue().getUser().equals(userName.toLowerCase().trim())){
				entry.getValue().removeWaitingSignClient(clientType, pairingToken);
			}							
		}
	}

	@Override
    public List<SessionInfo> createAndGetSessionInfoList(String user) {
	    List<SessionInfo> ret = new ArrayList<SessionInfo>();
	    // getUsersSessions supplies the user's cached sessions oldest first, so the returned list
	    // keeps that order.
	    for (Session session : getUsersSessions(user)) {
		    if (session.isMarkedAsDeleted()      // don't return sessions scheduled for deletion
			        || "setup".equals(session.getProcessStep())
			        || "vorgangsverwaltung".equals(session.getProcessStep())
			        || "authorization".equals(session.getProcessStep())) {
		    	continue;
		    }
		    SessionInfo info = new SessionInfo();
		    info.setSessionid(session.getId());
		    info.setCompleted(session.isSucessfullyCompleted());
		    info.setTransaktionsnummer(session.getTransaktionsnummer());
		    info.setDisplayname(session.getDisplayname());
		    info.setDisplaycustomer(session.getDisplaycustomer());

		    Set<Document> documentList = session.getDocumentList();
		    info.setNumberOfDocuments(documentList.size());
		    info.setNumberOfSignatures(session.getNumberOfSignatures());
		    info.setNumberOfSignaturesNeededDone(session.getNumberOfSignaturesNeededDone());
		    info.setNumberOfSignaturesNeeded(session.getNumberOfSignaturesNeeded());
		    info.setNumberOfSignaturesNeededWithOptional(session.getNumberOfSignaturesNeededWithOptional());
		    info.setDocids(new ArrayList<String>());
		    for (Document doc : documentList) {
			    info.getDocids().add(doc.getId());
		    }
		    info.setModified(session.getTouchedAny());
		    info.setCreated(session.getCreated());
		    info.setProcessStep(session.getProcessStep());
		    info.setMarkedAsDeleted(session.isMarkedAsDeleted());
		    info.setExtern(session.isExtern());
		    info.setOffline(session.getIsOffline());
		    info.setOfflineAvailable(session.getOfflineAvailable());

		    // Add the internal user-ID
		    info.setUser(session.getUser());

            // If we have applosPerTouch, then other AppLos options do not make any sense
            // So we disable them and print an error
		    if (session.getSessionConfigMutable().getApplosPerTouch() != null
                    && session.getSessionConfigMutable().getApplosPerTouch()) {

                // We disable app support, it must not be set together with applosPerTouch
                if (session.getSessionConfigMutable().getAppSupport()) {
                    // This changes the session's own stored configuration, not just the returned
                    // info, so later reads of the session also see the option switched off.
                    session.getSessionConfigMutable().setAppSupport(false);
                    Log.jlog.warn("Fehlerhafte Konfiguration: applosPerTouch und appSupport sind beide auf true gesetzt! appSupport wird ignoriert");
                }

                // We disable AppLos per mail
                if (session.getSessionConfigMutable().getApplosSupportSendPerMail()) {
                    session.getSessionConfigMutable().setApplosSupportSendPerMail(false);
                    Log.jlog.warn("Fehlerhafte Konfiguration: applosPerTouch und applosPerEmail sind beide auf true gesetzt! applosPerEmail wird ignoriert");
                }

                // We disable AppLos per SMS
                if (session.getSessionConfigMutable().getApplosSupportSendPerSms()) {
                    session.getSessionConfigMutable().setApplosSupportSendPerSms(false);
                    Log.jlog.warn("Fehlerhafte Konfiguration: applosPerTouch und applosPerSms sind beide auf true gesetzt! applosPerSms wird ignoriert");
                }
            }

            info.setSmsVersandEnabled(session.getSessionConfigMutable().isSmsVersandEnabled());

            // Add first thumbnail image if available
		    if (documentList != null && documentList.size() > 0) {
			    // The thumbnail is the first page image of whichever document the set's iterator
			    // yields first.
			    List<ImageStorage> resultlist = documentList.iterator().next().getPageThumbNails();
			    if (resultlist != null && resultlist.size() > 0) {
				    ImageStorage thumb = resultlist.get(0);
				    info.setThumbNail(thumb.getBinarydata());
			    }
		    }

		    info.setExternEnabled(session.getSessionConfigMutable().isExternEnabled());

		    ret.add(info);
	    }
	    return ret;
    }

	@Override
    public void removeUserSessions(String userid) {
		List<Session> sessions = this.getUsersSessions(userid);
		for (Session session : sessions) {
			// Only drops cache entries; unlike deleteSession, the sessions are neither deleted nor
			// detached.
			sessionMap.remove(session.getId());
		}
	    
    }
	@Override
	public Aushaendigung getAushaendigungByBestaetigenToken(String token) {
		Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Session> entry = it.next();
			Set<Aushaendigung> aush = entry.getValue().getAusgehaendigt();
			if (aush!=null){
				for (Aushaendigung a:aush){
					// The first match in map iteration order is returned; if the same token occurs
					// in several sessions, which one wins is not fixed.
					if (token.equals(a.getBestaetigungsToken())){
						return a;
					}
				}
			}						
		}
	    return null;
    }
	
	@Override
	public String getSessionIdByAushaendigung(String bestaetigToken) {
		Iterator<Map.Entry<String, Session>> it = sessionMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Session> entry = it.next();
			Set<Aushaendigung> aush = entry.getValue().getAusgehaendigt();
			if (aush!=null){
				for (Aushaendigung a:aush){
					if (bestaetigToken.equals(a.getBestaetigungsToken())){
						// Same scan as getAushaendigungByBestaetigenToken, but returns the ID of
						// the session that holds the match.
						return entry.getValue().getId();
					}
				}
			}	
		}
		return null;

	}

	public SmartphoneNotificationCleanup getSmartphoneNotificationCleanup() {
		return smartphoneNotificationCleanup;
	}

    
}
