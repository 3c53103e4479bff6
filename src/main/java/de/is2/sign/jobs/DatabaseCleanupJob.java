/*
 * Purges session records in two passes, first those already marked as deleted and then those older
 * than a configured age in days, logging how many each pass removed. The enabled flag and the age
 * come from properties. checkSettings validates them once after injection and again whenever the
 * property watcher reports a reload, so an enabled job with a missing or negative age fails at
 * that point. The doit entry point does nothing while the job is disabled.
 */
package de.is2.sign.jobs;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ISessionDAO;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class DatabaseCleanupJob implements PropertyReloadingWatcher {

    @Value("${database.cleanup.enabled}")
    private boolean enabled;

    @Value("${database.cleanup.maxageindays}")
    private Double maxAgeinDays;

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @Autowired
    @Qualifier("sessionDAO")
    private ISessionDAO sessiondao;

    /**
     * Validation only runs when the job is enabled. A null or negative age is rejected, while zero
     * passes and reaches deleteOldSessions unchanged.
     */
    @PostConstruct
    public void checkSettings() {
        if(this.enabled==true) {
            if(this.maxAgeinDays==null || this.maxAgeinDays<0) {
                throw new IllegalArgumentException("DatabaseCleanupJob: invalid database.cleanup.maxageindays!");
            }
        }
    }

    /**
     * The DAO is reached through the base service's session accessor, not through the sessiondao
     * field. Replacing the field via setSessiondao therefore does not change which DAO this method
     * uses.
     */
    public void doit() {
        if(!this.enabled) {
            return;
        }

        Log.jlog.info("starting database cleanup - purge deleted sessions...");

        int numdeleted = this.getBaseservice().getSessionAccessor().getSessiondao().deleteMarkedSessions();

        Log.jlog.info(numdeleted+" deleted sessions have been purged");

        Log.jlog.info("starting database cleanup - purge old sessions...");

        numdeleted = this.getBaseservice().getSessionAccessor().getSessiondao().deleteOldSessions(this.maxAgeinDays);

        Log.jlog.info(numdeleted+" old sessions have been purged");

    }

    @Override
    public void propertiesRealoded() {
        this.checkSettings();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Double getMaxAgeinDays() {
        return maxAgeinDays;
    }

    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    public void setSessiondao(ISessionDAO sessiondao) {
        this.sessiondao = sessiondao;
    }

    public ISessionDAO getSessiondao() {
        return sessiondao;
    }

}
