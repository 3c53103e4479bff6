/*
 * Runs DatabaseCleanupJob.doit on the schedule from the database.cleanup.cronexpression property,
 * with the rescheduling base class building the job and trigger.
 */
package de.is2.sign.cronjobs;

import de.is2.sign.jobs.DatabaseCleanupJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DatabaseCleanupCronJob extends ReschedulingCronJob {

	@Value("${database.cleanup.cronexpression}")
	private String cronExpression;

	@Autowired
	private DatabaseCleanupJob job;

	@Override
	protected Object getTargetObject() {
		return job;
	}

	@Override
	protected String getCronExpression() {
		return cronExpression;
	}

	@Override
	protected String getTargetMethod() {
		// This must name a method of DatabaseCleanupJob; a wrong name shows up only as a logged
		// NoSuchMethodException during init.
		return "doit";
	}

}
