/*
 * Records schema versions in a databaseversion table through JPA. The class-level transaction is
 * read-only, and the writing methods save and deleteOtherVersions declare their own writable
 * transactions. save persists a version only when checkExists finds no row with the same version,
 * and deleteOtherVersions removes every row except the given version.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.DatabaseVersion;
import de.is2.sign.service.model.Session;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public class DatabaseVersionDAO {

	@PersistenceContext
	private EntityManager em;

	@Autowired
	@Qualifier("inSignSessionFactory")
	private InSignSessionFactory inSignSessionFactory;

	@Transactional
	public DatabaseVersion save(DatabaseVersion dbVersion) {

		long start = System.currentTimeMillis();
		// The lock is on the passed instance, so only callers that share that same object are
		// serialized between the existence check and persist; the same instance is returned
		// whether or not it was persisted.
		synchronized (dbVersion) {
			if (!checkExists(dbVersion)) {
				em.persist(dbVersion);
			} else {
				Log.jlog.debug("DatabaseVersion v" + dbVersion.getVersion() + " already in Database");
			}

			Log.jlog.debug("Persisting dbVersion took " + (System.currentTimeMillis() - start) + "ms");

		}
		return dbVersion;
	}

	/**
	 * Removes the session from this persistence context, so later changes to that object are no
	 * longer flushed.
	 */
	public void detach(Session session) {
		em.detach(session);
	}

	/**
	 * Deletes all dbVersions in the dbVersion table besides the given version.
	 *
	 * @return the number of deleted versions
	 */

	@Transactional
	public int deleteOtherVersions(DatabaseVersion dbVersion) {
		Log.jlog.info("DatabaseVersionDAO.deleteOtherVersions where version not " + dbVersion);
		long start = System.currentTimeMillis();
		String selectQuery = "DELETE FROM databaseversion WHERE version != :version";
		int result = em.createQuery(selectQuery)
				.setParameter("version", dbVersion.getVersion())
				.executeUpdate();
		// Integer division turns milliseconds into whole seconds, so 2500 ms is logged as 2 sec.
		long took = (int) ((System.currentTimeMillis() - start) / 1000);
		Log.jlog.info("DatabaseVersionDAO.deleteOtherVersions where version not " + dbVersion + " deleted " + result + " versions and took " + took + " sec.");

		return result;
	}

	/**
	 * Returns the last version stored in the database when sorted in ascending
	 * order.
	 *
	 * @return the version, or null if none is stored
	 */
	public String getLatestVersion() {
		// Descending order with one result gives the largest stored version.
		Query query = em.createQuery("SELECT version FROM databaseversion ORDER BY version desc");
		query.setMaxResults(1);
		List results = query.getResultList();

		if (results.size() != 1) {
			return null;
		}

		return results.get(0).toString();
	}

	public boolean checkExists(DatabaseVersion dbVersion) {
		Query query = em.createQuery("SELECT version FROM databaseversion WHERE version=:version")
				.setParameter("version", dbVersion.getVersion());
		// With at most one row fetched, the list holds zero or one entry, so any match returns
		// true.
		query.setMaxResults(1);
		List results = query.getResultList();

		if (results.size() != 1) {
			return false;
		}
		return true;
	}
}
