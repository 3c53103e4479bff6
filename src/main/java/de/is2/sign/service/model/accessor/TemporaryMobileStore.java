/*
 * Keeps paired temporary mobiles in memory, indexed both by token id and by session id, and
 * removals keep the two maps in step. Expired entries are removed lazily whenever they are read by
 * token or by session. A daemon thread also sweeps all entries every five minutes, from bean
 * construction until the bean is destroyed.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.MobileTemporary;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class TemporaryMobileStore {
	
	/**
	 * Keyed by MobileTemporary.getId(), which is the pairing token that getMobileForToken looks
	 * up.
	 */
	private ConcurrentHashMap<String, MobileTemporary> mobileListeForToken = new ConcurrentHashMap<String, MobileTemporary>();
	/**
	 * Copy-on-write lists let readers iterate while entries are deleted; delete drops a list from
	 * the map once it becomes empty.
	 */
	private ConcurrentHashMap<String, CopyOnWriteArrayList<MobileTemporary>> mobileListeForSession = new ConcurrentHashMap<String, CopyOnWriteArrayList<MobileTemporary>>();
	
	private Thread cleanupThread;
	
	
	/**
	 * Adding an id that is already stored replaces the token entry but appends a second element to
	 * the session list.
	 */
	public void addMobile(MobileTemporary mobile)
	{
		mobileListeForToken.put(mobile.getId(), mobile);
		
		CopyOnWriteArrayList<MobileTemporary> list = mobileListeForSession.get(mobile.getSessionID());
		if (list == null)
			list = new CopyOnWriteArrayList<MobileTemporary>();
		
		list.add(mobile);
		// The put is needed for a newly created list; for an existing list it stores the same list
		// again.
		mobileListeForSession.put(mobile.getSessionID(), list);
	}
		
	public MobileTemporary getMobileForToken(String pairingToken)
	{
		// Matching mobile entry read from store
		MobileTemporary temporaryMobile = mobileListeForToken.get(pairingToken);
		// An expired entry is deleted from both maps and reported as absent.
		if (temporaryMobile != null && temporaryMobile.isExpired())
		{
			//Lazy Deletion
			delete(temporaryMobile);
			temporaryMobile = null;
		}
		return temporaryMobile;
	}
	
	public List<MobileTemporary> getMobileListForSession(String sessionID)
	{
		List<MobileTemporary> mobileList = mobileListeForSession.get(sessionID);
		// Iteration runs over a snapshot of the copy-on-write list, so deleting inside the loop is
		// allowed. The returned live list reflects the deletions and is empty, and no longer in
		// the map, when every entry had expired.
		if (mobileList != null) 
		{
			//Expired elements are collected and deleted
			for (MobileTemporary entry : mobileList)
			{
				if (entry.isExpired())
					delete(entry);
			}
			return mobileList;
		}
		// Null rather than an empty list when the session has no entries.
		return null;
	}
	
	private void delete(MobileTemporary mobile)
	{
		//Delete from Session List
		List<MobileTemporary> mobileKundeList = mobileListeForSession.get(mobile.getSessionID());
		if (mobileKundeList != null)
		{
			mobileKundeList.remove(mobile);
			if (mobileKundeList.size() == 0)
				mobileListeForSession.remove(mobile.getSessionID());
		}
		//Delete from Token List
		mobileListeForToken.remove(mobile.getId());
	}
	
	public boolean existsToken(String userID, String pairingToken, Boolean zuordnungKunde) {
		if (userID == null || pairingToken == null)
			return false;

		// The entry is matched by token alone; userID only has to be non-null, and an expired entry
		// counts as absent. A null zuordnungKunde accepts either value.
		MobileTemporary mobile = getMobileForToken(pairingToken);
		if (mobile != null)
			mobile.setLastUsed(new Date());
		
		return (mobile != null && (null == zuordnungKunde || mobile.isZuordnungKunde() == zuordnungKunde));
	}
	
	public void removeMobile(String userID, String pairingToken) {
		MobileTemporary mobile = getMobileForToken(pairingToken);
		// Matched by token alone, as in existsToken (unpair passes the session's user for a customer's device).
		if (mobile!=null) {
			 delete(mobile);
		}
	}

	/**
	 * Returns only whether an entry was passed in; it does not check that the entry was stored.
	 */
	public boolean removeMobile(MobileTemporary mobileKunde)
	{
		if (mobileKunde != null)
		{
			delete(mobileKunde);
			return true;
		}
		return false;
	}	
	
	/**
	 * getMobileListForSession drops expired entries first; the remaining ones are then removed
	 * from the token map, the list is cleared and its key removed.
	 */
	public void removeMobiles(String sessionID) {
		List<MobileTemporary> mobileList = getMobileListForSession(sessionID);
		if (mobileList != null)
		{
			for (MobileTemporary entry : mobileList)
			{
				//Remove also from Token List
				mobileListeForToken.remove(entry.getId());
			}
			// Clearing the list also empties it for any caller still holding it from
			// getMobileListForSession.
			mobileList.clear();
			//Delete entry with key sessionID in Session List
			mobileListeForSession.remove(sessionID);
		}
	}
	
	/**
	 * Deletes only the entries assigned to the customer; the session's other mobiles stay.
	 */
	public void removeMobilesWithZuordnungKunde(String sessionID) {
		List<MobileTemporary> mobileList = getMobileListForSession(sessionID);
		if (mobileList != null)
		{
			for (MobileTemporary entry : mobileList)
			{
				if (entry.isZuordnungKunde())
					delete(entry);
			}
		}
	}
	
	@PostConstruct
	public void startCleanupThreads() {
		// The loop sleeps before each sweep, so the first cleanup runs 5*60*1000 = 300000 ms after
		// startup.
		this.cleanupThread = new Thread() {
			public void run() {
				Log.jlog.info("Thread: garbageSessionCollector gestartet");
				try {
					while (!isInterrupted()) {
						sleep(5*60*1000);
						cleanupExpiredKundeMobiles();
					}
				} catch (InterruptedException e) {
					Log.jlog.error("Session-Cleanup thread interuppted");
				}
			}
		};
		this.cleanupThread.setName("inSign-kundenmobile-cleanup");
		// As a daemon thread it does not keep the JVM alive on shutdown.
		this.cleanupThread.setDaemon(true);
		this.cleanupThread.start();
	}
	
	@PreDestroy
	public void stopCleanupThreads() {
		Log.jlog.info("inSign-kundenmobile-cleanup shutdown initated.");
		if (this.cleanupThread!=null) {
			this.cleanupThread.interrupt();
		}
	}
		
	private void cleanupExpiredKundeMobiles() {
		// ConcurrentHashMap iterators are weakly consistent, so delete may remove entries during
		// this loop without an exception.
		for(Map.Entry<String, MobileTemporary> elem : mobileListeForToken.entrySet()) 
	    {
			if (elem.getValue().isExpired())
			{
				delete(elem.getValue());
		    }
	    }
	}

}
