/*
 * Loads users through the userDAO and creates and saves a new user the first time an id is seen.
 * It also manages the list of paired mobiles stored on each user. Every mobile operation starts
 * from getUser or getUserForToken, edits the user's mobile list and writes the whole user back
 * through saveUser.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.IUserDAO;
import de.is2.sign.service.model.Mobile;
import de.is2.sign.service.model.User;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class UserAccessor {
	
	@Autowired
	@Qualifier("userDAO")
	private IUserDAO userdao;
	
	@Autowired
	@Qualifier("securityInfo")
	private SecurityInfo securityInfo;
	
	/**
	 * Benutzer aus der Datenbank ladene. 
	 * Beim ersten Zugriff wird der Benutzer neu angelegt
	 * 
	 * @param userid
	 */
	public User getUser(String userid) {
		// The lookup ignores case and surrounding whitespace because loadUser normalizes the id.
		User user = loadUser(userid);
		if (user!=null) {
			return user;
		}

		try {
			user = createUser(userid);
			return saveUser(user);
		} catch (Exception e) {
			Log.jlog.error("Error creating user with id "+userid,e);
			return user;
		}
		
	}
	
	public User createUser(String userid) throws Exception {
		User user = new User();
		user.setId(userid);
		return user;
	}
	
	public User loadUser(String userid) {
		User user = userdao.loadbyID(userid.trim().toLowerCase());
		if (user!=null) {
			// The returned user's id is normalized the same way as the lookup key.
			user.setId(user.getId().trim().toLowerCase());
			return user;
		}
		return null;
	}

	public User saveUser(User user) {
		user = userdao.save(user);
		return user;
	}
	
	
	/**
	 * Finds the user's mobile whose id equals token, stamps its last use, saves the user and
	 * returns it. Returns null for a blank userid or an unknown token. Because getUser creates
	 * missing users, even a failed lookup may persist a new user.
	 */
	public User getUserForToken(String userid, String token) {
		if (StringUtils.isNotBlank(userid)) {
			User user = getUser(userid);
			if (user!=null) {
				for (Mobile mobile : user.getMobileListe()) {
					if (mobile.getId().equals(token)) {
						mobile.setLastUsed(new Date());
						saveUser(user);
						return user;
					}
				}
			}
		}
		return null;
	}
	

	
	public boolean existsToken(String userid, String token) {
		return getUserForToken(userid, token)!=null;
	}

	public boolean removeMobile(String userID, String pairingToken) {
		User user = getUserForToken(userID.trim(), pairingToken.trim());
		if (user!=null) {
			for (Mobile mobile : user.getMobileListe()) {
				if (mobile.getId().equals(pairingToken)) {
					user.getMobileListe().remove(mobile);
					saveUser(user);
					// Returning right after remove means the loop never continues over the changed
					// list.
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns "upad" when the device id equals UPAD in any case, "smartphone" for any other device
	 * id or none, and null when the token is unknown.
	 */
	public String getMobileClientType(String userID, String pairingToken) {
		User user = getUserForToken(userID.trim(), pairingToken.trim());
		if (user!=null) {
			for (Mobile mobile : user.getMobileListe()) {
				if (mobile.getId().equals(pairingToken)) {
					if (mobile.getDeviceID()!=null)
						return mobile.getDeviceID().equalsIgnoreCase("UPAD")?"upad":"smartphone";
					else
						return "smartphone";
				}
			}
		}
		return null;
	}
	
	public boolean removeAllMobiles(String userID) {
		User user = getUser(userID);
		if (user!=null) {
			user.getMobileListe().clear();
			saveUser(user);
			return true;
		}
		return false;
	}

	public void addMobile(User user, Mobile newMobileData) {
		user.getMobileListe().add(newMobileData);
		saveUser(user);
	}


	/**
	 * Removes only the first mobile whose device id is exactly "UPAD"; this match is
	 * case-sensitive, unlike the one in getMobileClientType.
	 */
	public void removeUPad(String userID) {
		User user = getUser(userID);
		if (user!=null) {
			for (Mobile mobile : user.getMobileListe()) {
				if ("UPAD".equals(mobile.getDeviceID())) {
					user.getMobileListe().remove(mobile);
					saveUser(user);
					return;
				}
			}
		}
	}

	public boolean hasUPad(String userID) {
		User user = getUser(userID);
		if (user!=null) {
			for (Mobile mobile : user.getMobileListe()) {
				if ("UPAD".equals(mobile.getDeviceID())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param userdao the userdao to set
	 */
	public void setUserdao(IUserDAO userdao) {
		this.userdao = userdao;
	}

	/**
	 * @return the userdao
	 */
	public IUserDAO getUserdao() {
		return userdao;
	}

	/**
	 * @param securityInfo the securityInfo to set
	 */
	public void setSecurityInfo(SecurityInfo securityInfo) {
		this.securityInfo = securityInfo;
	}

	/**
	 * @return the securityInfo
	 */
	public SecurityInfo getSecurityInfo() {
		return securityInfo;
	}

	

}
