/*
 * Stores, loads and deletes Session entities through a container-managed EntityManager, using JPQL
 * over the entity names sessionstable, userstable, externuser and Aushaendigung. Each
 * single-session load runs the entity through inSignSessionFactory.postLoadSession before
 * returning it, and save re-runs that step on merged copies. Overview listings are built as
 * SessionInfo rows from positional projection queries shaped by a SessionSearchFilter. Soft
 * deletion only flips the markedAsDeleted flag. Hard deletion goes through deleteSlowAndSave,
 * which removes matching sessions ten at a time. The remaining queries read or update single
 * columns for status, ownership, extern user tokens and handover confirmations.
 */
package de.is2.sign.service.model.accessor;

import static de.is2.sign.service.Log.jlog;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.ISessionDAO;
import de.is2.sign.service.model.ImageStorage;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionSearchFilter;
import de.is2.sign.service.model.SessionSemaphore;
import de.is2.sign.service.model.StatusData;
import de.is2.sign.service.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public class SessionDAO implements ISessionDAO {

	/**
	 * Shared by every method; entities it returns stay managed for the rest of the surrounding
	 * transaction.
	 */
	@PersistenceContext
	private EntityManager em;

	/**
	 * Completes loaded or merged sessions via postLoadSession; load and save both depend on it.
	 */
	@Autowired
	@Qualifier("inSignSessionFactory")
	private InSignSessionFactory inSignSessionFactory;

	/**
	 * Reached only through the accessor pair at the end of the class; the transient keyword keeps
	 * it out of Java serialization.
	 */
	@Autowired
	@Transient
	private transient SessionSemaphore sema;


	/**
	 * rollbackFor Exception makes checked exceptions roll the transaction back too, not only
	 * runtime exceptions.
	 */
	@Override
	@Transactional(rollbackFor={Exception.class})
	public Session save(final Session session) {
		
		// Skips the database entirely and hands back the caller's instance when the session is
		// flagged never-persist or any document's storage is incomplete, so a caller cannot tell
		// from the return value whether anything was written.
		if ((session.isNeverPersist())||(checkSession_Docs_inconsistent(session))) {
			return session;
		}
		
		final long start = System.currentTimeMillis();
		jlog.debug("Persisting session " + session.getId());
		final Session sessionnew;
		// A null dbid marks a new entity: persist makes this very instance managed, so it is also
		// what is returned.
		if (session.getDbid() == null) {
			em.persist(session);
			sessionnew = session;
		} else {
			//hack to be able to initiate prePersist callback to denormalization
			try {
				// Exceptions from prePersist are printed and swallowed, so the merge below still
				// runs even if denormalization failed.
				session.getSessionConfigMutable().prePersist();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// merge returns a separate managed copy; the following lines copy values from the
			// caller's instance onto it by hand, so callers must keep using the returned object
			// rather than the argument.
			sessionnew = em.merge(session);
			sessionnew.setUserNotificationService(session.getUserNotificationService());
			sessionnew.setSpringSessionID(session.getSpringSessionID());
			sessionnew.setWaitingsignclients(session.getWaitingsignclients());
			sessionnew.setActiveDocID(session.getActiveDocID());
			// The caller's properties JSON is applied after postLoadSession and before postLoad,
			// so postLoad works on the caller's values rather than on what was just loaded.
			inSignSessionFactory.postLoadSession(sessionnew);
			sessionnew.getSessionConfigMutable().setPropertiesJson(session.getSessionConfigMutable().getPropertiesJson());
			//hack to be able to do post load logic in SessionConfigMutable class
			try {
				sessionnew.getSessionConfigMutable().postLoad();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		jlog.debug("Persisting session took " + (System.currentTimeMillis() - start)
				+ "ms");

		return sessionnew;

	}

	/**
	 * Returns true at the first document whose storage reports incomplete; an empty document set
	 * yields false.
	 */
	private boolean checkSession_Docs_inconsistent(Session session) {
		Set<Document> documentList = session.getDocumentList();
		for (Document doc: documentList) {
			if (!doc.getDocumentStorage().isComplete())
			return true;
		}
		return false;
	}

	@Override
	public void detach(Session session) {
		em.detach(session);
	}

	@Override
	@Transactional
	public Session loadbySessionID(String sessionid) {
		final long start = System.currentTimeMillis();
		jlog.debug("Loading Session from Database sessionid:" + sessionid);

		final CriteriaBuilder cb = em.getCriteriaBuilder();
		final CriteriaQuery<Session> query = cb.createQuery(Session.class);
		final Root<Session> sm = query.from(Session.class);

		final List<Session> result = em.createQuery
				(query.where(cb.equal(sm.get("id"), sessionid))).getResultList();
		if (result.isEmpty()) {
			return null;
		} else {

			jlog.debug("Loading session took " + (System.currentTimeMillis() - start)
					+ "ms");
			inSignSessionFactory.postLoadSession(result.get(0));
			return result.get(0);
		}
	}

	@Override
	@Transactional
	public Session loadbyTAN(String tan) {
		final long start = System.currentTimeMillis();
		jlog.debug("Loading Session from Database tan:" + tan);

		final CriteriaBuilder cb = em.getCriteriaBuilder();
		final CriteriaQuery<Session> query = cb.createQuery(Session.class);
		final Root<Session> sm = query.from(Session.class);

		final List<Session> result = em.createQuery
				(query.where(cb.equal(sm.get("transaktionsnummer"), tan))).getResultList();
		if (result.isEmpty()) {
			return null;
		} else {
			inSignSessionFactory.postLoadSession(result.get(0));
			jlog.debug("Loading session took " + (System.currentTimeMillis() - start)
					+ "ms");
			return result.get(0);
		}
	}

	@Override
	@Transactional
	public Session loadbyTANOrSessionID(String tan_or_sessionid) {
		final long start = System.currentTimeMillis();
		jlog.debug("Loading Session from Database:" + tan_or_sessionid);

		final CriteriaBuilder cb = em.getCriteriaBuilder();
		final CriteriaQuery<Session> query = cb.createQuery(Session.class);
		final Root<Session> sm = query.from(Session.class);

		final List<Session> result = em.createQuery
				(query.where(cb.or(
						cb.equal(sm.get("transaktionsnummer"), tan_or_sessionid),
						cb.equal(sm.get("id"), tan_or_sessionid)
						))).getResultList();
		if (result.isEmpty()) {
			return null;
		} else {
			inSignSessionFactory.postLoadSession(result.get(0));
			jlog.debug("Loading session took " + (System.currentTimeMillis() - start)
					+ "ms");
			return result.get(0);
		}
	}

	/**
	 * holt die Infos über Sessions aus der Datenbank
	 *
	 * @param filter
	 * @return
	 */
	public Collection<SessionInfo> findSessions(SessionSearchFilter filter) {
		jlog.debug("Loading SessionInfo from database for user " + filter.getUser());
		// Array positions below follow this select list exactly: 0 id … 10 touched, 11
		// smsVersandEnabled, 12 externEnabled, 13–16 the signature counters, 17 touchedextern, 18
		// empfaengerExtern, 19 isOffline, 20 offlineAvailable; adding or moving a column shifts
		// every later index.
		final String query = "SELECT id, user, displayname, displaycustomer, processStep, transaktionsnummer, sucessfullyCompleted, markedAsDeleted, extern, initalCreation, touched, sessionConfigMutable.smsVersandEnabled,sessionConfigMutable.externEnabled, numberOfSignatures, numberOfSignaturesNeeded,numberOfSignaturesNeededDone, numberOfSignaturesNeededWithOptional, touchedextern, maildata.empfaengerExtern, isOffline, offlineAvailable "
				+ "FROM sessionstable " + filter.makeWhere();
		final Query querySessionInfo = em.createQuery(query);
		final HashMap<String, Object> param = filter.getParameterValues();
		for (final String key : param.keySet()) {
			querySessionInfo.setParameter(key, param.get(key));
		}

		@SuppressWarnings("unchecked")
		final List<Object[]> sessions = querySessionInfo.getResultList();
		final List<SessionInfo> ret = new LinkedList<SessionInfo>();
		for (final Object[] session : sessions) {
			final SessionInfo info = new SessionInfo();
			// Only processStep and empfaengerExtern have null defaults ("none" and ""); a null in
			// any other string column here throws a NullPointerException from toString.
			info.setSessionid(session[0].toString());
			info.setUser(session[1].toString());
			info.setDisplayname(session[2].toString());
			info.setDisplaycustomer(session[3].toString());
			info.setProcessStep(session[4] != null ? session[4].toString() : "none");
			info.setTransaktionsnummer(session[5].toString());
			info.setCompleted((Boolean) session[6]);
			info.setMarkedAsDeleted((Boolean) session[7]);
			info.setExtern((Boolean) session[8]);
			info.setOffline((Boolean) session[19]);
			info.setOfflineAvailable((Boolean) session[20]);
			info.setSmsVersandEnabled((Boolean) session[11]);
			info.setExternEnabled((Boolean) session[12]);
			info.setCreated((Date) session[9]);
			// Modified is the later of touched and touchedextern, e.g. touched 10:00 and
			// touchedextern 11:00 give 11:00; without touchedextern it is touched alone.
			if (session[17] != null) {
				Date tExt = (Date) session[17]; 
				Date t = (Date) session[10];
				info.setModified(t.after(tExt) ? t : tExt);
			} else {
				info.setModified((Date) session[10]);
			}
			info.setNumberOfSignatures((Integer) session[13]);
			info.setNumberOfSignaturesNeeded((Integer) session[14]);
			info.setNumberOfSignaturesNeededDone((Integer) session[15]);
			info.setNumberOfSignaturesNeededWithOptional((Integer) session[16]);
			if (session[18] != null) {
				info.setEmpfaengerExtern(session[18].toString());
			} else {
				info.setEmpfaengerExtern("");
			}
			// With docs requested, each session costs up to two extra queries, one for its
			// document ids and one for a thumbnail, so a listing of N sessions issues up to 2N
			// more.
			if (filter.isWithDocs()) {
				final Query queryDocids = em
						.createQuery("SELECT doc.id FROM sessionstable session JOIN session.documentList doc "
								+ "WHERE session.id = :id");
				queryDocids.setParameter("id", info.getSessionid());
				final List<String> docids = queryDocids.getResultList();
				info.setDocids(docids);
				info.setNumberOfDocuments(docids.size());
				// get thumbnail
				if (docids.size() > 0) {
					final Query queryThumb = em
							.createQuery("SELECT thumbs FROM sessionstable session JOIN session.documentList doc "
									+ "JOIN doc.pageThumbNails thumbs WHERE session.id = :id AND doc.id = :docid");
					queryThumb.setParameter("id", info.getSessionid());
					queryThumb.setParameter("docid", docids.get(0));
					// Only one thumbnail of the first document id is fetched; neither query orders
					// its rows, so which document and page it comes from is left to the database.
					queryThumb.setMaxResults(1);
					@SuppressWarnings("unchecked")
					final ArrayList<ImageStorage> thumbsresult = (ArrayList<ImageStorage>) queryThumb.getResultList();
					if ((thumbsresult != null) && (thumbsresult.size() > 0)) {
						final ImageStorage thumb = thumbsresult.get(0);
						info.setThumbNail(thumb.getBinarydata());
					}
				}
			}
			ret.add(info);
		}
		return ret;
	}

	@Override
	public String findTANForSession(String sessionid) {
		final Query query = em
				.createQuery("select transaktionsnummer from sessionstable where id=:id");
		query.setParameter("id", sessionid);
		List results=query.getResultList();
		if (results.size()!=1) {
			return null;
		} else {
			return results.get(0).toString();
		}
	}

	/**
	 * @deprecated queries sessions joined with emails_unterschriebeneunterlagen
	 * @param filter
	 * @return
	 */
	@Deprecated
	public Collection<SessionInfo> findSessionsMitVersendetenUnterschriebenenUnterlagen(
			SessionSearchFilter filter) {
		// Columns 4 and 9 are both s.user, and index 9 is the one read. processStep (column 1)
		// must be non-null here, because it is not defaulted as in findSessions. With the join,
		// Hibernate no longer resolves the filter's bare "user" to the quoted column, so it is qualified.
		final String qu = "SELECT DISTINCT s.displayname, s.processStep, s.initalCreation, s.touched, s.user, s.transaktionsnummer, s.sucessfullyCompleted,s.id, s.markedAsDeleted, s.user, s.displaycustomer, s.isOffline, s.offlineAvailable FROM sessionstable AS s JOIN s.mailsent.emails_unterschriebeneunterlagen AS u " +filter.makeWhere().replace("user = :user", "s.user = :user");
		// DISTINCT collapses the duplicate rows produced when a session has several entries in the
		// joined mail collection.
		final Query query = em.createQuery(qu);
		final HashMap<String, Object> param = filter.getParameterValues();
		for (final String key : param.keySet()) {
			query.setParameter(key, param.get(key));
		}
		final List results = query.getResultList();
		final List<SessionInfo> ret = new LinkedList<SessionInfo>();
		for (final Object result : results) {
			final Object[] values = (Object[]) result;
			final SessionInfo info = new SessionInfo();
			// Modified here comes from touched only; unlike findSessions, touchedextern is not
			// considered and no signature counts, thumbnails or document ids are filled.
			info.setCreated((Date) values[2]);
			info.setDisplayname(values[0].toString());
			info.setDisplaycustomer(values[10].toString());
			info.setModified((Date) values[3]);
			info.setProcessStep(values[1].toString());
			info.setTransaktionsnummer(values[5].toString());
			info.setSessionid(values[7].toString());
			info.setCompleted((Boolean) values[6]);
			info.setMarkedAsDeleted((Boolean) values[8]);
			info.setUser(values[9].toString());
			info.setOffline((Boolean) values[11]);
			info.setOfflineAvailable((Boolean) values[12]);
			ret.add(info);
		}
		return ret;
	}

	@Override
	public Collection<SessionInfo> findSessions(String user) {
		final SessionSearchFilter filter= new SessionSearchFilter();
		filter.setWithoutDeleted(true);
		filter.setUser(user);
		return findSessions(filter);
	}

	@Override
	public Collection<SessionInfo> findDeletedSessions(String user) {
		final SessionSearchFilter filter= new SessionSearchFilter();
		filter.setWithoutDeleted(false);
		filter.setOnlyDeleted(true);
		filter.setUser(user);
		filter.setWithDocs(false);
		return findSessions(filter);
	}

	@Override
	public Collection<SessionInfo> findOldSessions(String user, int ageindays) {
		final GregorianCalendar calendar = new GregorianCalendar();
		calendar.add(GregorianCalendar.DAY_OF_MONTH, -ageindays);
		final Date compareolddate = calendar.getTime();
		final SessionSearchFilter filter= new SessionSearchFilter();
		filter.setModifiedBefore(compareolddate);
		filter.setUser(user);
		return findSessions(filter);
	}

	@Override
	@Transactional
	public boolean markAsDeletedSessionID(String sessionid, String user) {
		final Session session = loadbySessionID(sessionid);
		if ((session!=null) && (session.getUser().equals(user))) {
			session.setMarkedAsDeleted(true);
			save(session);
			return true;
		} else {
			return false;
		}	
	}

	@Override
	@Transactional
	public boolean markAsDeletedbyTAN(String tan, String user) {
		final Session session = loadbyTAN(tan);
		if ((session!=null) && (session.getUser().equals(user))) {
			session.setMarkedAsDeleted(true);
			save(session);
			return true;
		}	else {
			return false;
		}
	}

	@Override
	@Transactional
	public int undeletedSessions(String user) {
		final Query query = em
				.createQuery("update sessionstable set markedAsDeleted=false where markedAsDeleted=true and user=:user");
		query.setParameter("user", user);
		return query.executeUpdate();
	}

	@Override
	@Transactional
	public int deleteMarkedSessions(final String user) {
		jlog.info("SessionDAO.deleteMarkedSessions for user "+user);
		final long start = System.currentTimeMillis();

		final String selectQuery ="SELECT s FROM sessionstable s WHERE user=:user and markedAsDeleted=true";
		final TypedQuery<Session> createQuery = em.createQuery(selectQuery, Session.class)
				.setParameter("user", user);

		//Delete in batches of 10 instead of a bulk JPA delete query.
		int removedSessions = deleteSlowAndSave(createQuery);

		final int took = (int) ((System.currentTimeMillis() - start) / 1000);
		jlog.info("SessionDAO.deleteMarkedSessions for user "+user+ " deleted "+removedSessions+" session and took "+took+" sec.");
		return removedSessions;
	}
	
	@Transactional
	public int deleteMarkedSessions() {
		jlog.info("SessionDAO.deleteMarkedSessions");
		final long start = System.currentTimeMillis();

		final String selectQuery ="SELECT s FROM sessionstable s WHERE markedAsDeleted=true";
		final TypedQuery<Session> createQuery = em.createQuery(selectQuery, Session.class);

		//Delete in batches of 10 instead of a bulk JPA delete query.
		int removedSessions = deleteSlowAndSave(createQuery);

		final int took = (int) ((System.currentTimeMillis() - start) / 1000);
		jlog.info("SessionDAO.deleteMarkedSessions deleted "+removedSessions+" session and took "+took+" sec.");
		return removedSessions;
	}
	

	
	@Transactional
	public int deleteOldSessions(double maxAgeinDays) {
		Double d = new Double(maxAgeinDays);
		int days = d.intValue();
		int hours = (int) Math.round((d-d.intValue())*24);
		jlog.info("SessionDAO.deleteOldSessions older than "+days+" days and "+hours+" hours.");
		final long start = System.currentTimeMillis();

		final String selectQuery ="SELECT s FROM sessionstable s WHERE touched < :stamp";
		GregorianCalendar cal = new GregorianCalendar();
		
		if (days>0) {
			cal.add(GregorianCalendar.DAY_OF_MONTH, -days);
		}
		if (hours>0) {
			cal.add(GregorianCalendar.HOUR_OF_DAY, -hours);
		}
		final TypedQuery<Session> typedQuery = em.createQuery(selectQuery, Session.class)
				.setParameter("stamp", cal.getTime());
		int removedSessions = deleteSlowAndSave(typedQuery);

		final int took = (int) ((System.currentTimeMillis() - start) / 1000);
		jlog.info("SessionDAO.deleteOldSessions older than "+maxAgeinDays+" days and "+hours+" hours deleted "+removedSessions+" session and took "+took+" sec.");
		return removedSessions;
	}


	@Transactional
	private int deleteSlowAndSave(final TypedQuery<Session> typedQuery) {
		int counter = 0;
		typedQuery.setMaxResults(10);
		List<Session> sessionsToRemove = typedQuery.getResultList();
		while (false == sessionsToRemove.isEmpty()) {
			for (Session elem : sessionsToRemove) {
				em.remove(elem);
				counter++;
			}
			sessionsToRemove = typedQuery.getResultList();
		}
		return counter;
	}
	
	
	@Override
	@Transactional
	public void deleteUserAndSessions(final String userid) {
		jlog.info("SessionDAO.deleteUser "+userid);
		final long start = System.currentTimeMillis();

		//Delete Sessions
		final String selectQuery ="SELECT s FROM sessionstable s WHERE user = :userid";
		final TypedQuery<Session> createQuery = em.createQuery(selectQuery, Session.class)
				.setParameter("userid", userid);
		deleteSlowAndSave(createQuery);

		//Delete User
		List<User> usersToRemove = em.createQuery("SELECT u FROM userstable u WHERE id = :userid", User.class)
				.setParameter("userid", userid).getResultList();
		for (final User elem : usersToRemove) {
			em.remove(elem);
		}
		final int took = (int) ((System.currentTimeMillis() - start) / 1000);
		jlog.info("SessionDAO.deleteUser took "+took+" sec.");
	}
	
	@Override
	@Transactional
	public int deleteSession(final String sessionid, final String userid) {
		jlog.info("SessionDAO.deleteSession "+sessionid+ " user:"+userid);
		final long start = System.currentTimeMillis();
		int removedSessions = 0;
		TypedQuery<Session> query = em.createQuery("SELECT s FROM sessionstable s WHERE user = :userid AND id=:sessionid", Session.class)
			.setParameter("userid", userid)
			.setParameter("sessionid", sessionid);
		List<Session> sessionsToRemove = query.getResultList();
		for (final Session elem : sessionsToRemove) {
			em.remove(elem);
			removedSessions++;
		}

		final int took = (int) ((System.currentTimeMillis() - start) / 1000);
		jlog.info("SessionDAO.deleteSession took "+took+" sec.");
		return removedSessions;
	}


	@Override
	@Transactional
	public int markAllAsDeleteSession(String user) {
		final Query query = em
				.createQuery("update sessionstable set markedAsDeleted=true where user=:user");
		query.setParameter("user", user);
		return query.executeUpdate();
	}

	@Override
	public String getSessionOwnerFromDB(String sessionid) {
		final Query query = em
				.createQuery("select user from sessionstable where id=:id");
		query.setParameter("id", sessionid);
		List results=query.getResultList();
		if (results.size()!=1) {
			return null;
		} else {
			return results.get(0).toString();
		}
	}

	@Override
	public int changeSessionOwner(String sessionid, String newOwner) {
		final Query query = em
				.createQuery("update sessionstable set user=:user where id=:id");
		query.setParameter("user", newOwner.trim().toLowerCase());
		query.setParameter("id", sessionid);
		return query.executeUpdate();
	}

	/**
	 * Returns null unless exactly one row matches both owner and id.
	 */
	public StatusData readStatus(String sessionid, String user) {
		final Query query = em
				.createQuery("select processStep,sucessfullyCompleted,extern,isOffline, offlineAvailable from sessionstable where user=:user and id=:id");
		query.setParameter("user", user);
		query.setParameter("id", sessionid);
		@SuppressWarnings("unchecked")
		List<Object[]> results=query.getResultList();
		jlog.debug("status query returned "+results.size()+" records");
		if (results.size()!=1) {
			return null;
		} else {
			Object[] r=results.get(0);
			jlog.debug("status query returned "+StringUtils.join(r,";"));
			// Values go to StatusData in the order processStep, extern, sucessfullyCompleted,
			// isOffline, offlineAvailable, which is not the select order. Each flag is parsed from
			// its text, so only "true" in any letter case gives true, and a null flag column
			// throws NullPointerException.
			return new StatusData(
					r[0] != null ? r[0].toString() : "none",
					Boolean.valueOf(r[2].toString()),
					Boolean.valueOf(r[1].toString()),
					Boolean.valueOf(r[3].toString()),
					Boolean.valueOf(r[4].toString())
					);
		}
	}

	@Override
	public void saveDisplayNames(Session session) {
		final Query query = em
				.createQuery("update sessionstable set displayname=:displayname,displaycustomer=:displaycustomer where id=:id");
		query.setParameter("displayname", session.getDisplayname());
		query.setParameter("displaycustomer", session.getDisplaycustomer());
		query.setParameter("id", session.getId());
		query.executeUpdate();
	}

	@Override
	public ExternTokenData findExternTokenData(String token) {
		final Query query = em
				.createQuery("SELECT s.id,e.userid,e.recipient,e.password,e.singleSignOnEnabled,e.tokenused  FROM sessionstable s JOIN s.externUserList e WHERE e.token=:token");
		query.setParameter("token", token);
		@SuppressWarnings("unchecked")
		List<Object[]> results=query.getResultList();
		jlog.debug("extusertoken query returned "+results.size()+" records");
		if (results.size()!=1) {
			return null;
		} else {
			Object[] r=results.get(0);
			return new ExternTokenData(
					r[0].toString(),
					r[1].toString(),
					r[2].toString(),
					r[3].toString(),
					(Boolean)r[4],
					(Boolean)r[5]);
		}
	}

	@Override
	public ExternTokenData findExternTokenData(String insignsessionid, String username) {
		final Query query = em
				.createQuery("SELECT s.id,e.userid,e.recipient,e.password,e.singleSignOnEnabled,e.tokenused FROM sessionstable s JOIN s.externUserList e WHERE s.id=:sessionid AND e.userid=:userid");
		query.setParameter("sessionid", insignsessionid);
		query.setParameter("userid", username);
		@SuppressWarnings("unchecked")
		List<Object[]> results=query.getResultList();
		jlog.debug("extuserpwd query returned "+results.size()+" records");
		if (results.size()!=1) {
			return null;
		} else {
			Object[] r=results.get(0);
			return new ExternTokenData(
					r[0].toString(),
					r[1].toString(),
					r[2].toString(),
					r[3].toString(),
					(Boolean)r[4],
					(Boolean)r[5]);
		}
	}
	
	@Override
	public ExternUser selectExternUser(String userid) {
		final Query query = em
				.createQuery("from externuser where userid = :userid");
		query.setParameter("userid", userid);
		@SuppressWarnings("unchecked")
		List<ExternUser> results=query.getResultList();
		jlog.debug("extuser query returned "+results.size()+" records");
		return results.isEmpty() ? null : results.get(0);
	}
	

	@Override
	public Boolean isSessionExtern(String sessionid) {
		final Query query = em
				.createQuery("select extern from sessionstable where id=:id");
		query.setParameter("id", sessionid);
		@SuppressWarnings("unchecked")
		List<Object> results=query.getResultList();
		jlog.debug("session extern query returned "+results.size()+" records");
		if (results.size()!=1) {
			return null;
		} else {
			Object r=results.get(0);
			jlog.debug("session extern query returned "+r+";");
			return Boolean.valueOf(r.toString());
		}
	}
	@Transactional
	public boolean setAushaendigungBestaetigungsdatum(String token, Date date) {
		//anfrage ob vorhanden
		Query query = em.createQuery("select dbid from Aushaendigung where bestaetigungsToken=:token and bestaetigtTimestamp is null");
		query.setParameter("token", token);
		List<Long> results = query.getResultList();
		if(results.isEmpty()){
			return false;
		} else {
			//hibernate TemporalType hack
			query = em.createQuery("update Aushaendigung set bestaetigtTimestamp=:datum where bestaetigungsToken=:token");
			query.setParameter("datum", date, TemporalType.DATE);
			query.setParameter("token", token);
			query.executeUpdate();
			return true;
		}
	}

	@Transactional
	public boolean hasAushaendigungBestaetigsdatum(String token) {
		//anfrage ob vorhanden
		Query query = em.createQuery("select dbid from Aushaendigung where bestaetigungsToken=:token and bestaetigtTimestamp is not null");
		query.setParameter("token", token);
		List<Long> results = query.getResultList();
		if(results.isEmpty()){
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 
	 * @param token
	 * @return sessionID oder null
	 */
	@Transactional
	public String getSessionIdByAushaendigung(String token) {
		// Filtering on a column of the left-joined side drops sessions without a handover, so this
		// behaves like an inner join; when several sessions match, the first row returned is used.
		Query query = em.createQuery("select s.id from sessionstable s Left Join s.ausgehaendigt a where a.bestaetigungsToken =:token");
		query.setParameter("token", token);
		List<String> results = query.getResultList();
		return results.size()>0?results.get(0):null;
	}
	public void setSema(SessionSemaphore sema) {
		this.sema = sema;
	}
	public SessionSemaphore getSema() {
		return sema;
	}
}
