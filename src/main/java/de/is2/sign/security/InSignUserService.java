/*
 * Spring Security user lookup that builds UserDetails for three kinds of login: external
 * recipients identified by token data in the HTTP session, downloaders whose password is the
 * hashed TAN of their session, and fixed service accounts whose names and passwords come from
 * configuration. loadUserByUsername delegates to the one-argument finder, which picks the case and
 * hands off to one of two builders. Both builders consult checkIfLocked, so a name with a recent
 * lock timestamp comes back as a locked account. The encoder must be set through setEncoder before
 * any downloader or single-sign-on lookup.
 */
package de.is2.sign.security;

import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.req.RequestService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class InSignUserService implements UserDetailsService {

	@Autowired
	@Qualifier("sessionAccessor")
	private SessionAccessor sessionAccessor;
	
	@Autowired
	@Qualifier("requestService")
	private RequestService requestService;
	
	/**
	 * Unsalted SHA encoder; it is not autowired, so it stays null until setEncoder is called.
	 */
	private ShaPasswordEncoder encoder;

	/**
	 * Lock start per name, wrapped as a synchronized map for concurrent requests. This class only
	 * reads and expires entries.
	 */
	private Map<String, Date> userLockTime = Collections.synchronizedMap(new HashMap<String, Date>());
	/**
	 * Holds the outcome of the most recent lookup on this shared instance, not a per-request
	 * value.
	 */
	private boolean validUser;

	/**
	 * Lock duration in minutes, as the conversion in checkIfLocked shows.
	 */
	@Value("${user.locktime}")
	private Integer locktime;

	@Value("${admin.username}")
	private String adminUsername;

	@Value("${admin.password}")
	private String adminPw;

	@Value("${syscheck.username}")
	private String syscheckUsername;

	@Value("${syscheck.password}")
	private String syscheckPw;

	@Value("${controller.username}")
	private String controllerUsername;

	@Value("${controller.password}")
	private String controllerPw;

	@Value("${logreader.username}")
	private String logreaderUsername;

	@Value("${logreader.password}")
	private String logreaderPw;

	@Value("${auswertung.username}")
	private String auswertungUsername;

	@Value("${auswertung.password}")
	private String auswertungPw;

	/**
	 * Each account kind maps to exactly one role, held in a fixed-size list shared by all lookups.
	 */
	private static final Collection<GrantedAuthority> externAuthorities = Arrays.asList((GrantedAuthority) new SimpleGrantedAuthority(
	"ROLE_INSIGN_EXTERNUSER"));

	private static final Collection<GrantedAuthority> downloaderAuthorities = Arrays.asList((GrantedAuthority) new SimpleGrantedAuthority(
	"ROLE_INSIGN_DOWNLOADER"));

	private static final Collection<GrantedAuthority> adminAuthorities = Arrays.asList((GrantedAuthority) new SimpleGrantedAuthority(
	"ROLE_INSIGN_ADMIN"));

	private static final Collection<GrantedAuthority> controllerAuthorities = Arrays.asList((GrantedAuthority) new SimpleGrantedAuthority(
	"ROLE_INSIGN_CONTROLLER"));

	private static final Collection<GrantedAuthority> logreaderAuthorities = Arrays.asList((GrantedAuthority) new SimpleGrantedAuthority(
	"ROLE_INSIGN_LOGREADER"));

	private static final Collection<GrantedAuthority> auswertungAuthorities = Arrays.asList((GrantedAuthority) new SimpleGrantedAuthority(
	"ROLE_INSIGN_AUSWERTUNG"));

	private static final Collection<GrantedAuthority> syscheckAuthorities = Arrays.asList((GrantedAuthority) new SimpleGrantedAuthority(
	"ROLE_INSIGN_SYSCHECK"));

	@Override
	public UserDetails loadUserByUsername(final String username) throws UsernameNotFoundException {

		Log.jlog.debug("InSignUserService: suche User mit Name " + username);

		// A null result means no case matched. setValidUser records the outcome before returning
		// or throwing, so callers can read it afterwards through isValidUser.
		User inSignUser = findUserByUsername(username);
		if (inSignUser != null) {
			setValidUser(true);
			return inSignUser;
		}

		Log.jlog.debug("InSignUserService: User " + username + " nicht gefunden");
		setValidUser(false);
		throw new UsernameNotFoundException(username);
	}

	/**
	 * Cases are tried in a fixed order, so a recipient whose name also matches a service account
	 * or the Downloader_ prefix is always treated as external. Service account names are compared
	 * exactly and case-sensitively.
	 */
	private User findUserByUsername(String username) {
		HttpSession session=requestService.getSessionfromCurrentRequest();
		
		ExternTokenData  tokendata=(ExternTokenData)(session!=null?session.getAttribute("externtokendata"):null);
		
    if (tokendata == null )
	  {
      // Fallback when the token is not yet in the HTTP session: the sessionid attribute written by
      // the login page selects the token for this recipient name.
      String insignsessionid = (String)(session!=null?session.getAttribute("sessionid"):null);
    
      if  (insignsessionid!=null)
      {
        tokendata=sessionAccessor.findExternTokenData(insignsessionid,username);
      }
	  }
		
		// Only the incoming name is trimmed for this comparison; the User built below keeps the
		// untrimmed name.
		if ( tokendata != null && username.trim().equals(tokendata.getRecipient()))
		{
			User extern= findUserByUsername(username, tokendata.getPassword(),externAuthorities,tokendata);
			return extern;
		}
		else if (username.startsWith("Downloader_")) {
			// The expected password is the unsalted SHA encoding of the TAN found for the session
			// id stored in the HTTP session.
			String sessionid=(String)session.getAttribute("sessionid");
			String tan=sessionAccessor.findTANForSession(sessionid);
			String password=encoder.encodePassword(tan, null);

			User downloader = findUserByUsername(username, password, downloaderAuthorities);
			return downloader;
		}
		else if (username.equals(getAdminUsername())) {

			User adminUser = findUserByUsername(username, getAdminPw(), adminAuthorities);
			return adminUser;
		}
		else if (username.equals(getControllerUsername())) {

			User controllerUser = findUserByUsername(username, getControllerPw(), controllerAuthorities);
			return controllerUser;
		}
		else if (username.equals(getLogreaderUsername())) {

			User logreaderUser = findUserByUsername(username, getLogreaderPw(), logreaderAuthorities);
			return logreaderUser;
		}
		else if (username.equals(getAuswertungUsername())) {

			User auswertungUser = findUserByUsername(username, getAuswertungPw(), auswertungAuthorities);
			return auswertungUser;
		}
		else if (username.equals(getSyscheckUsername())) {

			User syscheckUser = findUserByUsername(username, getSyscheckPw(), syscheckAuthorities);
			return syscheckUser;
		}
		else {

			return null;
		}
	}

	/**
	 * The fourth boolean of Spring's User constructor is accountNonLocked. A locked name therefore
	 * yields an account Spring rejects as locked, while enabled, non-expired and credentials flags
	 * stay true.
	 */
	private User findUserByUsername(String username, String password, Collection<GrantedAuthority> auths) {

		User user;
		if (checkIfLocked(username)) {
			user = new User(username, password, true, true, true, false, auths);
			Log.jlog.debug("InSignUserService: User " + username + " gesperrt");
		}
		else {
			user = new User(username, password, true, true, true, true, auths);
			Log.jlog.debug("InSignUserService: User " + username + " gefunden: " + user);
		}
		return user;
	}


	private User findUserByUsername(String username, String password, Collection<GrantedAuthority> auths, ExternTokenData tokendata)
	{
		// BooleanUtils.isTrue treats a null flag as false, so the token password is hashed only
		// when single sign-on is explicitly enabled.
		if (BooleanUtils.isTrue(tokendata.getSingleSignOnEnabled()))
		{
		  password=encoder.encodePassword(password, null);
		}
		AutenticatedExternUser user;
		// The lock key comes from getUserName, which appends the user id only when the token is
		// already in the HTTP session. A token found through the sessionid fallback is therefore
		// checked under the plain name.
		if (checkIfLocked(getUserName(username))) {
			user = new AutenticatedExternUser(username, password, true, true, true, false, auths,tokendata);
			Log.jlog.debug("InSignUserService: ExternUser " + username + " gesperrt");
		}
		else {
			user = new AutenticatedExternUser(username, password, true, true, true, true, auths,tokendata);
			Log.jlog.debug("InSignUserService: ExternUser " + username + " gefunden: " + user);
		}


		return (User)user;

	}

	/**
	 * Synchronized so that the check and the removal of an expired entry happen as one step.
	 * Example: locktime 15 and a lock stored at 10:00 give an unlock time of 10:15. At 10:10 or
	 * exactly 10:15 the method returns true; at 10:16 the entry is removed and false is returned.
	 * The minutes are multiplied as int before being added to the long timestamp, so values above
	 * 35791 minutes wrap around.
	 */
	public synchronized boolean checkIfLocked(String username) {

		if (getUserLockTime().containsKey(username)) {
			long lockDate = getUserLockTime().get(username).getTime();
			Date unlockDate = new Date(lockDate + (getLocktime()*60*1000));
			Date now = new Date();
			if (now.after(unlockDate)) {
				getUserLockTime().remove(username);
				return false;
			}
			else {
				return true;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Builds the lock key for external users: name r with token user id 7 gives r-7. Without token
	 * data in the HTTP session, the name is returned unchanged.
	 */
	public String getUserName(String username) {
	 HttpSession session=requestService.getSessionfromCurrentRequest();
	  ExternTokenData tokendata=(ExternTokenData)(session!=null?session.getAttribute("externtokendata"):null);
	  if ( tokendata != null ) {
			return username+"-"+tokendata.getUserid();
		} else {
			return username;
		}
	}

	public void setSessionAccessor(SessionAccessor sessionAccessor) {
		this.sessionAccessor = sessionAccessor;
	}
	
	public SessionAccessor getSessionAccessor() {
		return sessionAccessor;
	}
	
	public ShaPasswordEncoder getEncoder() {
		return encoder;
	}

	public void setEncoder(ShaPasswordEncoder encoder) {
		this.encoder = encoder;
	}

	/**
	 * Returns the live map itself, so entries added through it are seen by checkIfLocked.
	 */
	public Map<String, Date> getUserLockTime() {
		return userLockTime;
	}
	
	/**
	 * A replacement map is used as given; it does not get the synchronized wrapper of the default.
	 */
	public void setUserLockTime(Map<String, Date> userLockTime) {
		this.userLockTime = userLockTime;
	}

	public boolean isValidUser() {
		return validUser;
	}
	
	public void setValidUser(boolean validUser) {
		this.validUser = validUser;
	}

	public Integer getLocktime() {
		return locktime;
	}

	public void setLocktime(Integer locktime) {
		this.locktime = locktime;
	}

	public String getAdminUsername() {
		return adminUsername;
	}
	
	public void setAdminUsername(String adminUsername) {
		this.adminUsername = adminUsername;
	}
	
	public String getAdminPw() {
		return adminPw;
	}
	
	public void setAdminPw(String adminPw) {
		this.adminPw = adminPw;
	}

	public String getSyscheckUsername() {
		return syscheckUsername;
	}

	public void setSyscheckUsername(String syscheckUsername) {
		this.syscheckUsername = syscheckUsername;
	}

	public String getSyscheckPw() {
		return syscheckPw;
	}

	public void setSyscheckPw(String syscheckPw) {
		this.syscheckPw = syscheckPw;
	}

	public String getControllerUsername() {
		return controllerUsername;
	}

	public void setControllerUsername(String controllerUsername) {
		this.controllerUsername = controllerUsername;
	}

	public String getControllerPw() {
		return controllerPw;
	}

	public void setControllerPw(String controllerPw) {
		this.controllerPw = controllerPw;
	}

	public String getLogreaderUsername() {
		return logreaderUsername;
	}

	public void setLogreaderUsername(String logreaderUsername) {
		this.logreaderUsername = logreaderUsername;
	}

	public String getLogreaderPw() {
		return logreaderPw;
	}

	public void setLogreaderPw(String logreaderPw) {
		this.logreaderPw = logreaderPw;
	}

	public String getAuswertungUsername() {
		return auswertungUsername;
	}

	public void setAuswertungUsername(String auswertungUsername) {
		this.auswertungUsername = auswertungUsername;
	}

	public String getAuswertungPw() {
		return auswertungPw;
	}

	public void setAuswertungPw(String auswertungPw) {
		this.auswertungPw = auswertungPw;
	}


}
