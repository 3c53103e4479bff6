/*
 * Stores and looks up User entities with JPA. save persists or merges depending on whether a
 * database id exists, loadbyID queries by the normalized id, and deletebyID removes the match. The
 * class-level transaction is read-only, and each method overrides it with a writable one.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.IUserDAO;
import de.is2.sign.service.model.User;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/** 
 * Der Benutzer wird aus der Datenbank geladen und gespeichert.
 */
@Repository
@Transactional(readOnly = true)
public class UserDAO implements IUserDAO {
	
	@PersistenceContext
	private EntityManager em;
	
	@Autowired
	@Qualifier("inSignSessionFactory")
	private InSignSessionFactory inSignSessionFactory;
	
	@Override
	@Transactional
	public User save(User user) {
		long start = System.currentTimeMillis();
		// Ids are stored trimmed and lower-cased, matching the normalization used by loadbyID.
		user.setId(user.getId().trim().toLowerCase());
		if (user.getDbid()==null) {
			// persist manages the given object itself, while merge returns a managed copy, so
			// callers must use the returned user.
			em.persist(user);
		} else {
			user = em.merge(user);
		}
		Log.jlog.debug("Persisting user took " + (System.currentTimeMillis() - start)+"ms");
		return user;
	}

	@Override
	@Transactional
	public User loadbyID(String userid) {
		long start = System.currentTimeMillis();
		Log.jlog.debug("Loading User from Database userid:"+userid.trim().toLowerCase());
		CriteriaBuilder cb = em.getCriteriaBuilder();
    	CriteriaQuery<User> query = cb.createQuery(User.class);
		Root<User> sm = query.from(User.class);
		List<User> result = em.createQuery(query.where(cb.equal(sm.get("id"), userid.trim().toLowerCase()))).getResultList();
		if(result.isEmpty()) {
			return null;
		}
		Log.jlog.debug("Loading user took " + (System.currentTimeMillis() - start)+"ms");
		// If several rows share the id, only the first match is returned.
		return result.get(0);
	}
	
	
	@Transactional
	public void deletebyID(String userid) {
		// An unknown id passes null to remove, which JPA rejects with an exception.
		em.remove(loadbyID(userid.trim().toLowerCase()));
	}

}
