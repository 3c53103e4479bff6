/*
 * Counts bad-credential login failures per resolved user name. When a user's count reaches the
 * configured limit, it records the current time in the user service's lock-time map and logs the
 * lock. The counts live in a synchronized map that LoginSuccessHandler reads and clears on a
 * successful login. onApplicationEvent is itself synchronized, so the read, increment and write of
 * one count cannot interleave between two failure events.
 */
package de.is2.sign.security;

import de.is2.sign.service.Log;
import de.is2.sign.service.req.RequestService;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;

public class LoginFailureHandler implements  ApplicationListener<AuthenticationFailureBadCredentialsEvent>
{
	@Autowired
	private InSignUserService userService;

	/**
	 * Maps each resolved user name to its number of failed attempts since the last successful
	 * login or since startup; this class only ever adds or overwrites entries.
	 */
	private Map<String,Integer> userLoginCounter = Collections.synchronizedMap(new HashMap<String, Integer>());
	
	@Autowired
	@Qualifier("requestService")
	private RequestService requestService;
	
	/**
	 * Limit read from the property user.logintries; the lock is recorded on the failure that makes
	 * a counter exactly equal to it.
	 */
	@Value("${user.logintries}")
	private int tries;
	
	public LoginFailureHandler()
	{
		Log.jlog.debug("LoginFailureHandler initialized");
	}
	

	@SuppressWarnings("deprecation")
	@Override
	public synchronized void onApplicationEvent(
			AuthenticationFailureBadCredentialsEvent event)
	{
		// The key is the name the user service resolves, not the raw authentication name, so this
		// class and LoginSuccessHandler count and clear the same key.
		String username = this.getUserService().getUserName(event.getAuthentication().getName());
		
		// invalid users that are already locked are not counted any further
		if (!this.getUserService().isValidUser() && this.getUserService().checkIfLocked(username))
		{
			return;
		}
	
		if (this.getUserLoginCounter().containsKey(username))
		{
			Integer counter = this.getUserLoginCounter().get(username);
			counter++;
			this.getUserLoginCounter().put(username, counter);
			// Example with tries 3: the first failure stores 1, the second 2, and the third 3
			// stores the lock time; a fourth makes 4, which is not equal, so the stored lock time
			// stays as it was.
			if (counter == this.getTries())
			{
				Date lockDate = new Date();
				this.getUserService().getUserLockTime().put(username, lockDate);
				Log.jlog.error("InSignUserService: User "+username+" wurde am "+DateFormat.getDateInstance().format(lockDate)+" um "+DateFormat.getTimeInstance().format(lockDate)+"Uhr gesperrt");
			}
		}
		else
		{
			// The first failure for a name starts its count at 1.
			this.getUserLoginCounter().put(username, 1);
		}
	}
	
	/**
	 * @return the userService
	 */
	public InSignUserService getUserService()
	{
		return userService;
	}


	
	/**
	 * @param userService the userService to set
	 */
	public void setUserService(InSignUserService userService)
	{
		this.userService = userService;
	}


	
	/**
	 * @return the userLoginCounter
	 */
	public Map<String, Integer> getUserLoginCounter()
	{
		return userLoginCounter;
	}

	
	/**
	 * @param userLoginCounter the userLoginCounter to set
	 */
	public void setUserLoginCounter(Map<String, Integer> userLoginCounter)
	{
		this.userLoginCounter = userLoginCounter;
	}

	
	/**
	 * @return the requestService
	 */
	public RequestService getRequestService()
	{
		return requestService;
	}


	
	/**
	 * @return the tries
	 */
	public int getTries()
	{
		return tries;
	}


	
	/**
	 * @param tries the tries to set
	 */
	public void setTries(int tries)
	{
		this.tries = tries;
	}
}
