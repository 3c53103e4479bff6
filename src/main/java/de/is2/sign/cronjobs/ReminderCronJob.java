/*
 * Schedules ReminderEventJob.doit with the cron expression from reminder.cronexpression, by
 * supplying the target, method name and expression that ReschedulingCronJob asks for.
 */
package de.is2.sign.cronjobs;

import de.is2.sign.eventhandler.longtimeevents.ReminderEventJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Runs the reminder job on reminder.cronexpression.
 */
@Component
public class ReminderCronJob extends ReschedulingCronJob {

	@Value("${reminder.cronexpression}")
	private String cronExpression;

	@Autowired
	private ReminderEventJob job;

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
		// The method is named by a string, so the compiler does not check it against
		// ReminderEventJob.
		return "doit";
	}

}
