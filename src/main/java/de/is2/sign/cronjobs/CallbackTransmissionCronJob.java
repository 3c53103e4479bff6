/*
 * Schedules ServerSideCallbackTransmission.executeWaitingCallbacks through the rescheduling base
 * class, using the cron expression from the serversidecallback.cronexpression property.
 */
package de.is2.sign.cronjobs;

import de.is2.sign.callback.ServerSideCallbackTransmission;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CallbackTransmissionCronJob extends ReschedulingCronJob {

	@Value("${serversidecallback.cronexpression}")
	private String cronExpression;

	@Autowired
	private ServerSideCallbackTransmission serverSideCallbackTransmission;

	@Override
	protected Object getTargetObject() {
		return serverSideCallbackTransmission;
	}

	@Override
	protected String getCronExpression() {
		return cronExpression;
	}

	@Override
	protected String getTargetMethod() {
		// The method is resolved by name through reflection when the job detail is built, so it
		// must match a method on the target object.
		return "executeWaitingCallbacks";
	}

}
