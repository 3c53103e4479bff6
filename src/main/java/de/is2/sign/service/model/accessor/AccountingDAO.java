/*
 * Stores, finds and deletes accounting records, and finds sessions, through the injected JPA
 * EntityManager inside Spring transactions. The full scan instead opens its own Hibernate
 * StatelessSession and streams every record to a caller's callback, so those records never enter
 * the persistence context.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.AccountingDaten;
import de.is2.sign.service.model.Session;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.StatelessSession;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Component
public class AccountingDAO {

    @PersistenceContext
    private EntityManager em;

    @Transactional
    public void save(AccountingDaten vorgang) {
        // Entities already managed by this persistence context or already carrying a generated id
        // (dbid is 0 until persisted) are merged; anything else is persisted as new.
        if (em.contains(vorgang) || vorgang.getDbid() != 0) {
            em.merge(vorgang);
        } else {
            em.persist(vorgang);
        }
	}

	@Transactional
    public List<AccountingDaten> get(String sessionid) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDaten> query = cb.createQuery(AccountingDaten.class);
        Root<AccountingDaten> sm = query.from(AccountingDaten.class);

        List<AccountingDaten> result = em.createQuery(query.where(cb.equal(sm.get("sessionid"), sessionid)))
        		.getResultList();

        return result;
    }

    @Transactional
    public List<Session> getSession(String sessionid) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Session> query = cb.createQuery(Session.class);
        Root<Session> sm = query.from(Session.class);

        List<Session> result = em.createQuery(query.where(cb.equal(sm.get("id"), sessionid)))
        		.getResultList();

        return result;
    }

    @Transactional
    public List<AccountingDaten> getAccountingDaten(int maxResults) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<AccountingDaten> criteriaQuery = cb.createQuery(AccountingDaten.class);
        Root<AccountingDaten> sm = criteriaQuery.from(AccountingDaten.class);

        // Rows whose dbid equals -1 are skipped, and setMaxResults caps the list, so maxResults 50
        // returns at most 50 records in no defined order.
        criteriaQuery.where(cb.notEqual(sm.get("dbid"), "-1"));
        TypedQuery<AccountingDaten> typedQuery = em.createQuery(criteriaQuery)
            .setMaxResults(maxResults);

        return typedQuery.getResultList();
    }


    /**
     * start and end do not filter the query: every AccountingDaten row is loaded, and both dates
     * are only passed on to each callback call, which must do any date filtering itself. An
     * exception from the callback stops the scan and propagates after cleanup.
     */
    public void traverseAllAccountingDaten(AccountingTraversalCallBack callback, Date start, Date end) throws Exception {

        StatelessSession session = ((org.hibernate.Session) em.getDelegate())
        .getSessionFactory()
        .openStatelessSession();

    	Query query = session.createQuery("FROM AccountingDaten");
        // Rows come from the database in batches of 1000 while the forward-only cursor is read one
        // entity at a time.
        query.setFetchSize(1000);
        query.setReadOnly(true);
        query.setLockMode("a", LockMode.NONE);

        ScrollableResults results = query.scroll(ScrollMode.FORWARD_ONLY);
        try {
            while (results.next())
            {
                AccountingDaten data = (AccountingDaten) results.get(0);
                callback.call(data, start, end);
            }
        } finally {
            // The nested finally closes the session even when closing the cursor throws.
            try {
                results.close();
            } finally {
                session.close();
            }
        }
    }


    @Transactional
    public void delete(AccountingDaten vorgang) {
        // merge returns a managed copy of a possibly detached instance, and remove accepts only
        // managed entities.
        em.remove(em.merge(vorgang));
    }

    @Transactional
    public void deleteList(List<AccountingDaten> vorgaenge) {
        for(AccountingDaten vorgang: vorgaenge) {
            delete(vorgang);
        }
    }


}
