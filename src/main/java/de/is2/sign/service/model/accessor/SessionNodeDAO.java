/*
 * Keeps the database rows that map a session ID to the node serving it. Rows are found by session
 * ID, by pairing code, by the secure token of a user's mobile entry, or by customer ID. Each hit
 * and each update also refreshes the row's touched date through touch, so the most recently used
 * row wins the ORDER BY touched DESC queries. touch has no transaction of its own and relies on
 * the transactional methods that call it. cleanUp drops every row held by this worker, as named by
 * BalancingCookieHelper.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.util.BalancingCookieHelper;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("singleton")
public class SessionNodeDAO {

	@PersistenceContext
	private EntityManager em;

	@Autowired
	private BalancingCookieHelper balancingCookieHelper;


	/**
	 * Locks on the node object so that concurrent saves of the same instance do not interleave
	 * touch with persist or merge. A null dbid means the row was never stored, so it is persisted;
	 * otherwise merge copies the state onto the managed copy.
	 */
	@Transactional
	public void save(final SessionNode sessionNode) {
		long start = System.currentTimeMillis();
		synchronized (sessionNode) {
			sessionNode.touch();
			if(sessionNode.getDbid() == null) {
				em.persist(sessionNode);
			} else {
				em.merge(sessionNode);				
			}
			Log.jlog.debug("Persisting session node took "+(System.currentTimeMillis()-start)+"ms");
		}		
	}

	@Transactional
	public SessionNode findNodeForSession(final String sessionid) {
		long start = System.currentTimeMillis();
		Log.jlog.debug("Loading SessionNode from Database sessionid:"+sessionid);

		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<SessionNode> query = cb.createQuery(SessionNode.class);
		Root<SessionNode> sm = query.from(SessionNode.class);

		// Matches the id attribute against the session ID; if several rows match, only the first
		// is used.
		List<SessionNode> result = em.createQuery(query.where(cb.equal(sm.get("id"), sessionid))).getResultList();

		if(result.isEmpty()) {
			return null;
		}
		// The bulk update changes touched in the database only; the entity returned below is not
		// refreshed by it.
		touch(result.get(0).getId());
		Log.jlog.debug("Loading sessionNode took "+(System.currentTimeMillis()-start)+"ms, node is "+result.get(0).getNode());
		return result.get(0);
	}

	@Transactional
	public SessionNode findNodeForPairingCode(final String pairingCode) {
		
		long start = System.currentTimeMillis();
		Log.jlog.debug("Loading SessionNode from Database pairingCode:"+pairingCode);

		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<SessionNode> query = cb.createQuery(SessionNode.class);
		Root<SessionNode> sm = query.from(SessionNode.class);

		// The LIKE is only a coarse filter that finds the code anywhere in the stored list, with
		// %, _ and \ escaped so they match literally. A null code is concatenated as the text
		// "null", and matchesPairingCode then accepts no row, so the method returns null.
		List<SessionNode> result = em.createQuery(query.where(cb.like(sm.<String>get("pairingCode"), "%" + escapeLikePattern(pairingCode) + "%", '\\'))).getResultList();

		for(SessionNode sessionNode : result) {
			// The exact check is needed because LIKE also hits substrings: stored "ab12;cd34" with
			// code "b1" passes the LIKE but fails here.
			if(matchesPairingCode(sessionNode.getPairingCode(), pairingCode)) {
				touch(sessionNode.getId());
				Log.jlog.debug("Loading sessionNode took "+(System.currentTimeMillis()-start)+"ms, node is "+sessionNode.getNode());
				return sessionNode;
			}
		}

		return null;
	}

	private static boolean matchesPairingCode(final String storedPairingCodes, final String pairingCode) {
		if(storedPairingCodes == null) {
			return false;
		}
		// several pairing codes are stored separated by ';'
		for ( String storedCode : storedPairingCodes.split( ";" ) ) {
			if ( storedCode.equals( pairingCode ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts a backslash, the escape character handed to cb.like, before each wildcard and before
	 * the backslash itself; "5%_a" becomes "5\%\_a".
	 */
	private static String escapeLikePattern(final String value) {
		if(value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(char c : value.toCharArray()) {
			if(c == '\\' || c == '%' || c == '_') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	@Transactional
	public SessionNode findNodeForSecureToken(final String secureToken) {
		long start = System.currentTimeMillis();
		Log.jlog.debug("Loading SessionNode from Database with secureToken");
		    
    	// The token is the id of an entry in a user's mobileListe; of that user's node rows, the
    	// most recently touched one is returned.
    	String selectQuery = "SELECT sn FROM sessionnode sn, userstable ut JOIN ut.mobileListe m WHERE sn.userID = ut.id AND m.id = :secureToken ORDER BY sn.touched DESC";

    	//HQL has no LIMIT keyword, only through Typed and setMaxResults. So keep your fingers off this please!
    	TypedQuery<SessionNode> query = em.createQuery(selectQuery, SessionNode.class);
    	query.setParameter("secureToken", secureToken);
    	query.setMaxResults(1);
    	List<SessionNode> result = query.getResultList();

		if(result.size() > 0) {
			touch(result.get(0).getId());
			Log.jlog.debug("Loading sessionNode took "+(System.currentTimeMillis()-start)+"ms, node is "+result.get(0).getNode());
			return result.get(0);
		} else {
			return null;
		}
	}

	@Transactional
	public SessionNode findNodeForCustomerID(final String customerID) {
		long start = System.currentTimeMillis();
		Log.jlog.debug("Loading SessionNode from Database with customerID");

		// When several rows share a customer ID, the most recently touched one is returned.
		String selectQuery = "SELECT sn FROM sessionnode sn WHERE sn.customerID = :customerID ORDER BY sn.touched DESC";

		//HQL has no LIMIT keyword, only through Typed and setMaxResults. So keep your fingers off this please!
		TypedQuery<SessionNode> query = em.createQuery(selectQuery, SessionNode.class);
		query.setParameter("customerID", customerID);
		query.setMaxResults(1);
		List<SessionNode> result = query.getResultList();

		if(result.size() > 0) {
			touch(result.get(0).getId());
			Log.jlog.debug("Loading sessionNode took "+(System.currentTimeMillis()-start)+"ms, node is "+result.get(0).getNode());
			return result.get(0);
		} else {
			return null;
		}
	}

	@Transactional
	public int updatePairingCode(final String sessionid, final String pairingCodes) {
		
		Query query = em.createQuery("update sessionnode set pairingCode=:pairingCode where id=:id");
		query.setParameter("pairingCode", pairingCodes);
		query.setParameter("id", sessionid);
		
		// touch runs before the update on the same row; the return value counts only rows changed
		// by the pairing-code update, 0 when the session ID has no row.
		touch(sessionid);
		return query.executeUpdate();
	}

	@Transactional
	public int addCustomerID(final String sessionid, final String customerID) {
		Query query = em.createQuery("update sessionnode set customerID=:customerID where id=:id");
		query.setParameter("customerID", customerID);
		query.setParameter("id", sessionid);
		
		touch(sessionid);
		return query.executeUpdate();
	}

	/**
	 * executeUpdate needs an active transaction, which the annotated callers in this class supply.
	 */
	public int touch(final String sessionid) {
		Query query = em.createQuery("update sessionnode set touched=:touched where id=:id");
		query.setParameter("touched", new Date());
		query.setParameter("id", sessionid);
		return query.executeUpdate();
	}

	@Transactional
	public int remove(final String sessionid) {
		Log.jlog.info("SessionNodeDAO.remove");
		long start = System.currentTimeMillis();
		
		String selectQuery = "DELETE FROM sessionnode s WHERE id=:sessionid";

		Query query = em.createQuery(selectQuery);
		query.setParameter("sessionid", sessionid);
		int counter = query.executeUpdate();

		// Whole seconds by integer division, so 1999 ms logs as 1 sec.
		long took = (int) ((System.currentTimeMillis() - start) / 1000);
		Log.jlog.info("SessionNodeDAO.remove deleted " + counter + " session and took "+took+" sec.");
		return counter;
	}

	@Transactional
	public int modify(final String sessionid, final String node) {
		Query query = em.createQuery("update sessionnode set node=:node where id=:id");
		query.setParameter("node", node);
		query.setParameter("id", sessionid);
		
		touch(sessionid); // set 'touch' date to now so it's not getting picked up immediatly by the cleanup
		return query.executeUpdate();
	}

	/**
	 * Returns the node name, not the entity, of the user's most recently touched row, or null when
	 * the user has no row.
	 */
	public String findMRUSessionNodeForUser(String userName) {
		TypedQuery<SessionNode> query = em.createQuery("SELECT s FROM sessionnode s WHERE userid=:userid order by touched DESC", SessionNode.class);
		query.setParameter("userid", userName);
		query.setMaxResults(1);
		List<SessionNode> sessions = query.getResultList();
		if(sessions != null && sessions.size() == 1) {
			return sessions.get(0).getNode();
		} else {
			return null;
		}
	}
	
	/**
	 * synchronized keeps two cleanups on this instance from overlapping; with balancing off
	 * nothing is deleted.
	 */
	@Transactional
	public synchronized void cleanUp() {
		if (balancingCookieHelper.isBalancingActive()) {
			Log.jlog.info( "Starting SessionNodeDAO cleanup" );

			// Deletes every row owned by this worker whatever its age; rows of other workers stay.
			Query query = em.createQuery( "delete from sessionnode where node=:node" );
			query.setParameter( "node", balancingCookieHelper.getWorkerID() );
			int count = query.executeUpdate();

			Log.jlog.info( "Finished SessionNodeDAO cleanup, removed " + count + " old entries" );
		}
	}

	public BalancingCookieHelper getBalancingCookieHelper() {
		return balancingCookieHelper;
	}
	
	

}
