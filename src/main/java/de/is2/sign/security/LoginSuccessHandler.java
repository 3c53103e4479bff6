/*
 * On each successful authentication, resolves the user name the same way LoginFailureHandler does
 * and drops that name's failure count from the handler's shared map, so the next failure starts
 * again at 1. The user service's lock-time map is not touched, so a lock already recorded stays in
 * place.
 */
package de.is2.sign.security;

import de.is2.sign.service.Log;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;

/**
 * Applicationevent for successful logins. If there is a failed login counter
 * for the user, this is reseted.
 */
public class LoginSuccessHandler implements
		ApplicationListener<AuthenticationSuccessEvent>
{

	/**
	 * Its counter map is the state this class resets.
	 */
	@Autowired
	private LoginFailureHandler failureHandler;

	@Autowired
	private InSignUserService userService;
	
	public LoginSuccessHandler()
	{
		Log.jlog.debug("LoginSuccessHandler initialized");	
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onApplicationEvent(AuthenticationSuccessEvent event)
	{
		// This must resolve the name exactly as LoginFailureHandler does, or the removal misses
		// the counted key.
		String username = this.userService.getUserName(event.getAuthentication().getName());
		// Without an entry there is nothing to reset.
		if (this.getFailureHandler().getUserLoginCounter().containsKey(username))
		{
			this.getFailureHandler().getUserLoginCounter().remove(username);
		}
	}

	/**
	 * @return the failureHandler
	 */
	public LoginFailureHandler getFailureHandler()
	{
		return failureHandler;
	}

	/**
	 * @param failureHandler
	 *            the failureHandler to set
	 */
	public void setFailureHandler(LoginFailureHandler failureHandler)
	{
		this.failureHandler = failureHandler;
	}

	/**
	 * @return the userService
	 */
	public InSignUserService getUserService()
	{
		return userService;
	}

	/**
	 * @param userService
	 *            the userService to set
	 */
	public void setUserService(InSignUserService userService)
	{
		this.userService = userService;
	}

	
}
