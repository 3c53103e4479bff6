/*
 * Base for scheduled jobs: a subclass names a target object, a method on it and a cron expression,
 * and this class turns them into a Quartz job detail and cron trigger. The job detail and
 * expression are set in the @PostConstruct init. Spring runs that before the inherited
 * afterPropertiesSet creates the trigger from those values. On a property reload, the trigger's
 * expression is replaced and the job is rescheduled on the cronSchedulerFactoryBean scheduler.
 */
package de.is2.sign.cronjobs;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;

import java.text.ParseException;

import javax.annotation.PostConstruct;

import org.quartz.SchedulerException;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Erzeugt einen Quartz CronJob mit Re-Scheduling-Fähigkeit
 */
public abstract class ReschedulingCronJob extends CronTriggerFactoryBean implements PropertyReloadingWatcher {

	@Autowired
	@Qualifier("cronSchedulerFactoryBean")
	private SchedulerFactoryBean schedulerFactory;

	/**
	 * Initialisiert den JobDetail und Trigger
	 * 
	 * @see MethodInvokingJobDetailFactoryBean
	 */
	@PostConstruct
	public void init() {
		MethodInvokingJobDetailFactoryBean detail = new MethodInvokingJobDetailFactoryBean();
		detail.setTargetObject(getTargetObject());
		detail.setTargetMethod(getTargetMethod());
		// The job is non-concurrent, so a run that outlasts the interval delays the next run
		// instead of overlapping it.
		detail.setConcurrent(false);
		// Naming the job after the subclass keeps job names distinct for each subclass.
		detail.setName(getClass().getName());

		try {
			detail.afterPropertiesSet();
		} catch (ClassNotFoundException e) {
			Log.jlog.error("ReschedulingCronJob initialisation failed", e);
		} catch (NoSuchMethodException e) {
			Log.jlog.error("ReschedulingCronJob initialisation failed", e);
		}
		setJobDetail(detail.getObject());

		setCronExpression(getCronExpression());
	}

	/**
	 * @return Name der Methode die vom Job ausgeführt werden soll
	 */
	protected abstract String getTargetMethod();

	protected abstract Object getTargetObject();

	protected abstract String getCronExpression();

	public void propertiesRealoded() {

		CronTriggerImpl cronTriggerImpl = (CronTriggerImpl) getObject();

		try {
			Log.jlog.info(String.format("Rescheduling Job [%s] to [%s]", cronTriggerImpl.getKey(), getCronExpression()));

			// An invalid expression throws here, before rescheduleJob, so the scheduler keeps the
			// trigger it already has.
			cronTriggerImpl.setCronExpression(getCronExpression());
			schedulerFactory.getScheduler().rescheduleJob(cronTriggerImpl.getKey(), cronTriggerImpl);
		} catch (ParseException e) {
			Log.jlog.error(String.format("Error parsing cron expression [%s].", getCronExpression()), e);
		} catch (SchedulerException e) {
			Log.jlog.error(String.format("Error rescheduling job [%s].", cronTriggerImpl.getKey()), e);
		}
	}
}
