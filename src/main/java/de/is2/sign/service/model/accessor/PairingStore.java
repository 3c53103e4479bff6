/*
 * Keeps short-lived pairing codes in an in-memory map keyed by code, and turns a redeemed code
 * into a device token. That token is either a permanent Mobile added to the user through
 * UserAccessor or a MobileTemporary held in TemporaryMobileStore. Each code's expiry is set from
 * the session's pairing-code lifetime, and lookups drop expired codes as they meet them. When
 * balancing is active, storing or removing a code pushes the session's remaining codes, joined
 * with ";", to SessionNodeDAO, except for the removal in getApplosPairingCode. The other methods
 * answer token questions by asking the permanent accessor and the temporary store in a set order.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Mobile;
import de.is2.sign.service.model.MobileTemporary;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.User;
import de.is2.sign.service.rest.json.JSONMobilePairingInput;
import de.is2.sign.util.BalancingCookieHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;

@Component
@Scope("singleton")
public class PairingStore {

	/**
	 * Map from code string to PairingCode; being concurrent, it can be iterated by one request
	 * while others add or remove entries. The code is the key, so two live codes can never share a
	 * value.
	 */
	protected Map<String, PairingCode> pairingCodes = new ConcurrentHashMap<String, PairingCode>();

	@Autowired
	private TemporaryMobileStore temporaryMobileStore;

	@Autowired
	@Qualifier("userAccessor")
	private UserAccessor userAccessor;

	@Autowired
	@Qualifier("sessionNodeDAO")
	private SessionNodeDAO sessionNodeDAO;

	@Autowired
	@Qualifier("pairingCodeGenerator")
	private PairingCodeGenerator pairingCodeGenerator;

	@Autowired
	@Qualifier("appIDGenerator")
	private AppIDGenerator appIDGenerator;

	/**
	 * Lifetime in seconds of temporary mobiles; createTemporaryMobile multiplies it by 1000 to get
	 * milliseconds.
	 */
	@Value("${pairing.kunde.lifetime}")
	private long pairingKundeLifetime;

	@Autowired
	@Qualifier("securityInfo")
	private SecurityInfo securityInfo;

	@Autowired
	private BalancingCookieHelper balancingCookieHelper;

	/**
	 * Ueberprueft, ob ein Pairing-Code vorhanden ist, falls ja, wird die Gueltigkeitsdauer angepasst, falls nein, wird
	 * null geliefert.
	 * 
	 * @param session
	 * @param code
	 * @return
	 */
	public PairingCode findAndExtendValidity(Session session, String code) {

		// Looks up without removal; getPairingCode already deletes and returns null for an expired
		// code, so only a still-valid code gets extended.
		PairingCode pairingCode = getPairingCode(code, false);

		if (pairingCode != null) {
			// The new expiry restarts from now rather than adding to the old expiry.
			pairingCode.setValidUntil(newValidDatetime(session));
		}

		return pairingCode;

	}

	/**
	 * Finds and extends a (already valid) ApplosPairingCode, the code will be remove when the code has been reused to
	 * late
	 * 
	 * @param session
	 * @param isKunde
	 * @param userid
	 * @return
	 */
	public PairingCode findAndExtendsApplosPairingCode(Session session, boolean isKunde, String userid) {

		// Abgelaufende Pairing-Code loeschen
		Iterator<PairingCode> itr = pairingCodes.values().iterator();
		boolean remove = false;
		while (itr.hasNext()) {
			PairingCode pairingCode = itr.next();
			// Matches only codes sent by SMS or mail whose customer flag, session and user ID
			// (ignoring case) all match; the first match ends the search either way.
			if ((pairingCode.isSendApplosSms() || pairingCode.isSendApplosMail()) && pairingCode.isKundenCode() == isKunde
			        && StringUtils.equalsIgnoreCase(pairingCode.getUserID(), userid)
			        && session.getId().equals(pairingCode.getSessionID())) {
				// A valid match gets a fresh expiry and is returned. An expired match is removed
				// through the iterator, which ConcurrentHashMap allows during iteration, and null
				// is returned.
				if (new Date().getTime() < pairingCode.getValidUntil()) {
					pairingCode.setValidUntil(newValidDatetime(session));
					return pairingCode;
				} else {
					itr.remove();
					remove = true;
					break;
				}
			}
		}

		// The session's code list is pushed to the node table only after a removal, so other nodes
		// see the shortened list.
		if (remove && balancingCookieHelper.isBalancingActive()) {
			sessionNodeDAO.updatePairingCode(session.getId(), buildPairingCodesString(session.getId()));
		}

		return null;

	}

	/**
	 * Loescht einen Pairing-Code
	 * 
	 * @param pairingCode
	 */
	private void removePairingCode(PairingCode pairingCode) {

		Log.jlog.debug("Removing Code from PairingStore");

		// Removes by code key first, so the list rebuilt from the map for the session leaves this
		// code out.
		pairingCodes.remove(pairingCode.getCode());
		if (balancingCookieHelper.isBalancingActive()) {
			sessionNodeDAO.updatePairingCode(pairingCode.getSessionID(),
			        buildPairingCodesString(pairingCode.getSessionID()));
		}

	}

	/**
	 * Liefert Pairing-Code, falls vorhanden, null, sonst
	 * 
	 * @param code
	 * @param removecode
	 *            Optionales Loeschen des Pairing-Codes
	 * 
	 * @return
	 */
	public PairingCode getPairingCode(String code, boolean removecode) {

		PairingCode pairingCode = pairingCodes.get(code);
		Log.jlog.debug("Trying to find user for pairing code in Kundenstore: userid " + (pairingCode != null ? pairingCode.getUserID() : "none"));

		if (pairingCode != null) {
			// Validity is strict, so a code whose validUntil equals now counts as expired. Expired
			// codes are deleted even when removecode is false. A valid code with removecode true
			// is deleted but still returned, which allows one-time redemption.
			boolean valid = new Date().getTime() < pairingCode.getValidUntil();
			if (removecode || !valid) {
				removePairingCode(pairingCode);
			}
			if (valid) {
				return pairingCode;
			}
		}

		return null;

	}

	/**
	 * Zusammenhaengender String mit allen Pairing-Code fuer eine Session
	 * 
	 * @param sessionId
	 * @return
	 */
	private String buildPairingCodesString(String sessionId) {

		StringBuilder codes = new StringBuilder();
		String separator = null;
		// Joins the session's codes with ";" and no trailing separator: codes A and B give "A;B",
		// and no codes give an empty string. The order follows map iteration, not creation.
		for (PairingCode elem : pairingCodes.values()) {
			if (elem.getSessionID().equals(sessionId)) {
				if (separator != null) {
					codes.append(separator);
				}
				codes.append(elem.getCode());
				if (separator == null) {
					separator = ";";
				}
			}
		}

		return codes.toString();

	}

	/**
	 * generiert einen pairing-code, welcher nirgends im PairingSet vorhanden ist und legt diesen an
	 * 
	 * @param session
	 *            Session
	 * @param embeddedPrefix
	 *            eingebedetter Prefix
	 * @return
	 */
	public PairingCode createAndStoreUniquePairingCode(String userID, Session session, boolean kundenCode,
	        boolean isNoSign, String embeddedPrefix) {

		String code = null;
		// Generates again until the code is not already a key in the map.
		do {
			code = pairingCodeGenerator.createPairingCode(embeddedPrefix);
		} while (pairingCodes.get(code) != null);

		PairingCode pairingCode = new PairingCode(code, userID, session.getId(), kundenCode, isNoSign);
		pairingCode.setValidUntil(newValidDatetime(session));

		Log.jlog.debug("Created Unique Pairingcode");
		pairingCodes.put(code, pairingCode);

		if (balancingCookieHelper.isBalancingActive()) {
			sessionNodeDAO.updatePairingCode(session.getId(), buildPairingCodesString(session.getId()));
		}

		return pairingCode;

	}

	/**
	 * Liefert die verbleibenden Millisekunden bis zum ablauf des PairingCode, -1 wenn der Code nicht vorhanden ist.
	 * 
	 * @param code
	 * @return
	 */
	public long getApplosPairingValidityForCode(String code) {

		PairingCode pairingCode = pairingCodes.get(code);
		if (pairingCode != null) {
			// This lookup does not remove expired codes, so a negative result other than -1 means
			// an expired code still in the map.
			return pairingCode.getValidUntil() - new Date().getTime();
		} else {
			return -1;
		}

	}

	public boolean pairingCodeStillValid(String code) {
		// As a side effect, an expired code is deleted from the store.
		return (getPairingCode(code, false) != null);
	}

	public String createAndStoreSecurePairingToken(PairingCode pairingInfo, JSONMobilePairingInput input) {
		// Adviser codes with a non-applos request get a permanent Mobile; customer codes, or any
		// applos request, get a temporary one. The new mobile's ID is returned as the token, or
		// null when the code's user is not found.
		if (!pairingInfo.isKundenCode() && !BooleanUtils.isTrue(input.getIsApplos())) {
			// Token fuer Berater Verbindung
			Mobile mobilePermanent = createPermanentMobile(pairingInfo, input);
			if (mobilePermanent != null) {
				Log.jlog.debug("Mobile f\u00fcr Berater erfolgreich gepaired");
				return mobilePermanent.getId();
			}
		} else {
			// Token fuer Kunden Verbindung
			MobileTemporary mobileTemporary = createTemporaryMobile(pairingInfo, input);
			if (mobileTemporary != null) {
				Log.jlog.debug("Mobile f\u00fcr " + mobileTemporary.getUserID() + " erfolgreich gepaired");
				return mobileTemporary.getId();
			}
		}
		return null;
	}

	private Mobile createPermanentMobile(PairingCode pairingInfo, JSONMobilePairingInput input) {

		User user = userAccessor.getUser(pairingInfo.getUserID());

		if (user == null) {
			return null;
		}

		Mobile mobile = new Mobile();
		// This 256-bit ID is the pairing token handed back to the device.
		mobile.setId(appIDGenerator.createID256());

		String deviceDisplayName = (input.getDeviceDisplayName() == null) ? "Unbekannt" : input.getDeviceDisplayName();
		mobile.setDisplayName(deviceDisplayName);
		mobile.setPhoneNumber(input.getDevicePhoneNumber());
		mobile.setDeviceID(input.getDeviceID());
		mobile.setApplos((input.getIsApplos() != null) ? input.getIsApplos().booleanValue() : false);
		// RequestContextHolder.currentRequestAttributes throws IllegalStateException when no
		// request is bound to the thread, so this must run inside a request.
		mobile.setSpringSessionID(RequestContextHolder.currentRequestAttributes().getSessionId());

		mobile.setInitalCreation(new Date());

		userAccessor.addMobile(user, mobile);
		return mobile;

	}

	private MobileTemporary createTemporaryMobile(PairingCode pairingInfo, JSONMobilePairingInput input) {

		User user = userAccessor.getUser(pairingInfo.getUserID());

		if (user == null) {
			return null;
		}

		MobileTemporary mobile = new MobileTemporary();

		mobile.setId(appIDGenerator.createID256());
		mobile.setSessionID(pairingInfo.getSessionID());
		// Expiry in milliseconds: a lifetime of 300 gives now + 300000.
		mobile.setValidUntil(new Date().getTime() + pairingKundeLifetime * 1000);
		mobile.setUserID(pairingInfo.getUserID());
		mobile.setDisplayName(input.getDeviceDisplayName());
		mobile.setPhoneNumber(input.getDevicePhoneNumber());
		mobile.setInitalCreation(new Date());
		mobile.setDeviceID(input.getDeviceID());
		mobile.setApplos((input.getIsApplos() != null) ? input.getIsApplos().booleanValue() : false);
		mobile.setSpringSessionID(RequestContextHolder.currentRequestAttributes().getSessionId());
		// Records whether the code was a customer code; isKunde, isBerater, getClientType and the
		// session lookups later use this flag to tell customer devices from adviser devices.
		mobile.setZuordnungKunde(pairingInfo.isKundenCode());
		temporaryMobileStore.addMobile(mobile);

		return mobile;

	}

	public boolean existsToken(String userID, String pairingToken) {

		// The permanent lookup is skipped for the user ID "kunde" in any letter case. The
		// temporary store is then asked with null, meaning either assignment.
		if (!userID.toLowerCase().equals("kunde") && userAccessor.existsToken(userID, pairingToken)) {
			return true;
		}

		if (temporaryMobileStore.existsToken(userID, pairingToken, null)) {
			return true;
		}

		return false;

	}

	public void removeUPad(String userID) {
		userAccessor.removeUPad(userID);
	}

	public boolean hasUPad(String userID) {
		return userAccessor.hasUPad(userID);
	}

	/**
	 * Removes the token from the permanent accessor and then from the temporary store, both within
	 * one transaction.
	 */
	@Transactional
	public void removeMobile(String userID, String pairingToken) {
		userAccessor.removeMobile(userID, pairingToken);
		temporaryMobileStore.removeMobile(userID, pairingToken);
	}

	public boolean isKunde(String userID, String pairingToken) {

		// A token known to the permanent accessor rules out a customer, and this check runs before
		// the temporary store is asked.
		if (userAccessor.getUserForToken(userID, pairingToken) != null) {
			return false;
		}

		if (temporaryMobileStore.existsToken(userID, pairingToken, true)) {
			return true;
		}

		return false;

	}

	public boolean isBerater(String userID, String pairingToken) {

		if (temporaryMobileStore.existsToken(userID, pairingToken, false)) {
			return true;
		}

		if (userAccessor.getUserForToken(userID, pairingToken) != null) {
			return true;
		}

		return false;
	}

	public String getClientType(String userID, String pairingToken) {

		// Checks run in order: customer temporary, then adviser temporary, then permanent, whose
		// client type comes from the accessor. The result is null when none of them knows the
		// token.
		if (temporaryMobileStore.existsToken(userID, pairingToken, true)) {
			return "smartphonekunde";
		}

		if (temporaryMobileStore.existsToken(userID, pairingToken, false)) {
			return "smartphone";
		}

		if (userAccessor.getUserForToken(userID, pairingToken) != null) {
			return userAccessor.getMobileClientType(userID, pairingToken);
		}

		return null;
	}

	public MobileTemporary findFirstMobileForSession(String sessionID, boolean zuordnungKunde) {
		List<MobileTemporary> temporaryMobileList = temporaryMobileStore.getMobileListForSession(sessionID);

		if (null != temporaryMobileList) {
			Iterator<MobileTemporary> iterator = temporaryMobileList.iterator();
			while (iterator.hasNext()) {
				MobileTemporary mobileTemporary = iterator.next();
				if (mobileTemporary.isZuordnungKunde() == zuordnungKunde) {
					return mobileTemporary;
				}
			}
		}

		return null;
	}

	public String getSessionIDForMobile(String userID, String pairingToken, boolean zuordnungKunde) {

		// userID is not used; the lookup goes by token only, and the session is returned only when
		// the assignment flag matches.
		MobileTemporary mobile = temporaryMobileStore.getMobileForToken(pairingToken);

		return (null != mobile && mobile.isZuordnungKunde() == zuordnungKunde) ? mobile.getSessionID() : null;
	}

	public String getUserIDforKundeMobile(String pairingToken) {
		MobileTemporary mobile = temporaryMobileStore.getMobileForToken(pairingToken);

		return (mobile != null && mobile.isZuordnungKunde()) ? mobile.getUserID() : null;
	}

	public MobileTemporary getTemporaryMobileByPairingToken(String pairingToken) {
		return temporaryMobileStore.getMobileForToken(pairingToken);
	}

	public void unpairTemporaryMobiles(String sessionID) {

		Log.jlog.debug("Unpair aller tempor\u00e4r verbundenen Smartphones ausgel\u00f6st.");

		temporaryMobileStore.removeMobiles(sessionID);

	}

	public void unpairTemporaryMobilesWithZuordnungKunde(String sessionID) {

		Log.jlog.debug("Unpair aller tempor\u00e4r verbundenen Kunden-Smartphones ausgel\u00f6st.");

		temporaryMobileStore.removeMobilesWithZuordnungKunde(sessionID);

	}

	public boolean unpairTemporaryMobilesforUser(String userid, String sessionid) {

		List<MobileTemporary> mobileForSession = temporaryMobileStore.getMobileListForSession(sessionid);
		if (mobileForSession != null) {
			for (MobileTemporary temporaryMobile : mobileForSession) {

				// Only the first mobile of this user in the session is removed, and the store's
				// result is returned.
				if (temporaryMobile.getUserID().equals(userid)) {
					return temporaryMobileStore.removeMobile(temporaryMobile);
				}
			}
		}

		return false;

	}

	public MobileTemporary findFirstMobileKundeForUser(String userid, String sessionID) {

		List<MobileTemporary> mobileForSession = temporaryMobileStore.getMobileListForSession(sessionID);
		if (mobileForSession != null) {
			for (MobileTemporary temporaryMobile : mobileForSession) {
				if (temporaryMobile.getUserID().equals(userid) && temporaryMobile.isZuordnungKunde()) {
					return temporaryMobile;
				}
			}
		}

		return null;

	}

	public boolean isTemporaryCode(String userID, String pairingToken) {

		if (temporaryMobileStore.existsToken(userID, pairingToken, null)) {
			return true;
		} else {
			return false;
		}

	}

	public PairingCode getApplosPairingCode(String sessionId, String userId) {

		Iterator<PairingCode> itr = pairingCodes.values().iterator();
		while (itr.hasNext()) {
			PairingCode pairingCode = itr.next();
			// Uses the same match as findAndExtendsApplosPairingCode, except that the customer
			// flag comes from userId being "Kunde" ignoring case. An expired match is removed here
			// without pushing the session's list to the node table.
			if ((pairingCode.isSendApplosMail() || pairingCode.isSendApplosSms())
			        && sessionId.equals(pairingCode.getSessionID())
			        && (pairingCode.isKundenCode() == userId.equalsIgnoreCase("Kunde"))
			        && (StringUtils.equalsIgnoreCase(pairingCode.getUserID(), userId))) {
				if (pairingCode.getValidUntil() > new Date().getTime()) {
					return pairingCode;
				} else {
					pairingCodes.remove(pairingCode.getCode());
					return null;
				}
			}
		}
		return null;
	}

	public List<MobileTemporary> findTemporaryMobilesForSession(String sessionID, boolean zuordnungKunde) {
		List<MobileTemporary> toCopy = temporaryMobileStore.getMobileListForSession(sessionID);
		if (toCopy != null) {
			// Filters a copy, so the store's own list keeps every entry; null is returned when the
			// store has no list for the session.
			List<MobileTemporary> temporaryMobileList = new ArrayList<>(toCopy);

			if ((null != temporaryMobileList) && !temporaryMobileList.isEmpty()) {
				Iterator<MobileTemporary> iterator = temporaryMobileList.iterator();
				while (iterator.hasNext()) {
					MobileTemporary mobileTemporary = iterator.next();
					if (mobileTemporary.isZuordnungKunde() != zuordnungKunde) {
						iterator.remove();
					}
				}
			}
			return temporaryMobileList;
		} else {
			return null;
		}
	}

	private Long newValidDatetime(Session session) {
		// Converts the session's pairing-code lifetime from seconds to milliseconds and adds it to
		// now: 120 gives now + 120000.
		return session.getSessionConfigImmutable().getPairingCodeLifetime() * 1000 + new Date().getTime();
	}

	public void setSecurityInfo(SecurityInfo securityInfo) {
		this.securityInfo = securityInfo;
	}

	public SecurityInfo getSecurityInfo() {
		return securityInfo;
	}

}
