/*
 * Persists, loads and deletes ServerSideCallbackEntity rows through a JPA EntityManager. The class
 * defaults to read-only transactions, and save and both delete methods override that with writable
 * ones. Rows are tied to a node by nodeid, and one loadAll can also limit results by retry count.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.ServerSideCallbackEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public class ServerSideCallbackDAO {

	@PersistenceContext
	private EntityManager em;

	/**
	 * @param cb
	 */
	@Transactional
	public ServerSideCallbackEntity save(ServerSideCallbackEntity cb) {

		// A null dbid marks a new entity: persist makes this instance managed and returns it.
		// Otherwise merge returns a managed copy, so callers must keep the returned object.
		if (cb.getDbid() == null) {
			em.persist(cb);
			return cb;
		} else {
			return em.merge(cb);
		}

	}

	/**
	 * @param id
	 */
	@Transactional
	public void deletebyID(long id) {

		// A bulk JPQL delete skips the persistence context, so entities already loaded stay in
		// memory; an unknown id deletes nothing.
		em.createQuery("delete from ServerSideCallbackEntity where dbid=:dbid")
		        .setParameter("dbid", id).executeUpdate();
	}

	@Transactional(readOnly = true)
	public List<ServerSideCallbackEntity> loadAll(long maxRetryCount, String nodeid) {

		// CRITERIA API
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<ServerSideCallbackEntity> query = cb.createQuery(ServerSideCallbackEntity.class);
		Root<ServerSideCallbackEntity> sm = query.from(ServerSideCallbackEntity.class);
		// Both predicates are combined with AND: retryCount strictly below maxRetryCount and
		// nodeid equal, so a maximum of 3 returns rows with counts 0, 1 and 2.
		TypedQuery<ServerSideCallbackEntity> typedQuery = em.createQuery(query
		        .where(cb.lessThan(sm.<Long> get("retryCount"), maxRetryCount), cb.equal(sm.get("nodeid"), nodeid)));
		return typedQuery.getResultList();

	}

	/**
	 * all callback entities of the given node
	 */
	@Transactional(readOnly = true)
	public List<ServerSideCallbackEntity> loadAll(String nodeid) {

		List<ServerSideCallbackEntity> result = em
		        .createQuery("select s from ServerSideCallbackEntity s where s.nodeid = :nodeid")
		        .setParameter("nodeid", nodeid).getResultList();
		return result;

	}

	/**
	 * @param sessionid
	 */
	@Transactional
	public void deletebySessionID(String sessionid) {

		// Deletes every callback of the session, whichever node owns it.
		em.createQuery("delete from ServerSideCallbackEntity where sessionid=:sessionid")
		        .setParameter("sessionid", sessionid).executeUpdate();

	}

}
