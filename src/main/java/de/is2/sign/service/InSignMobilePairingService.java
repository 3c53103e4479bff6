/*
 * Spring MVC controller under /rest/mobilepairing that links mobile devices to signing sessions
 * through short-lived pairing codes and the pairing tokens they are exchanged for. A web client
 * asks for a code with requestcode. The device trades that code for a token with pairmobile,
 * confirms the token later with checktoken, and gives it up with unpair or one of the unpairall
 * variants. Codes, tokens and temporary mobiles live in PairingStore, while permanent devices come
 * from the User's mobile list through UserAccessor. When load balancing is active, SessionNodeDAO
 * maps codes and tokens to a worker node, and requests that belong to another node are redirected
 * by cookie. Pairing and unpairing push notifications to waiting clients through
 * InSignProcessService and the Session.
 */
package de.is2.sign.service;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.service.model.Mobile;
import de.is2.sign.service.model.MobileTemporary;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.PairingCode;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.SessionNodeDAO;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.req.RequestService;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONCheckTokenInput;
import de.is2.sign.service.rest.json.JSONMobilePairingInput;
import de.is2.sign.service.rest.json.JSONMobilePairingResult;
import de.is2.sign.service.rest.json.JSONNeedsPairingResult;
import de.is2.sign.service.rest.json.JSONPairedDeviceInfo;
import de.is2.sign.service.rest.json.JSONPairedDevices;
import de.is2.sign.service.rest.json.JSONPairedMobileResult;
import de.is2.sign.service.rest.json.JSONPairedMobilesResult;
import de.is2.sign.service.rest.json.JSONPairingInput;
import de.is2.sign.service.rest.json.JSONRequestPairingCodeResult;
import de.is2.sign.service.rest.json.JSONSendNotification;
import de.is2.sign.service.rest.json.JSONUnpairInput;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.sign.util.BalancingCookieHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/rest/mobilepairing")
public class InSignMobilePairingService {
	/**
	 * Loads User entities, whose mobile list holds the permanently paired devices; unpairall also
	 * removes them all through it.
	 */
	@Autowired
	@Qualifier("userAccessor")
	protected UserAccessor userAccessor;
	
	/**
	 * Resolves the message keys used as result texts, such as pairing.error.codeexpired.
	 */
	@Autowired
	@Qualifier("is2MessageSource")
	protected IS2MessageSource messageSource;

	/**
	 * Supplies session lookup, mapping of extern tokens to session ids, input validation, security
	 * info and exception handling; the code reaches it both directly and through getBaseservice().
	 */
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;

	/**
	 * Holds pairing codes, tokens and temporary mobiles; nearly every endpoint reads or writes
	 * state through it.
	 */
	@Autowired
	private PairingStore pairingStore;
	
	/**
	 * Maps pairing codes, customer ids and secure tokens to the worker node that owns them; it is
	 * consulted only while balancing is active.
	 */
	@Autowired
	private SessionNodeDAO sessionNodeDAO;
	
	/**
	 * Reports whether balancing is active and this worker's id, and sets the cookie and redirect
	 * that send a request to another node.
	 */
	@Autowired
	private BalancingCookieHelper balancingCookieHelper;
	
	/**
	 * Builds and sends the cockpit notifications and resolves which user id belongs to a session
	 * and client type.
	 */
	@Autowired
	@Qualifier("inSignProcessService")
	private InSignProcessService processservice;
	
	@Autowired
	@Qualifier("requestService")
	private RequestService requestService;
	
	/**
	 * Collects the display names of devices paired to the session for one client type. For
	 * "smartphonekunde" it returns at most one entry: the first temporary mobile, looked up per
	 * extern user in multi-user sessions and per session otherwise. Any other client type,
	 * including null, yields the first temporary mobile found with the false flag, plus the
	 * session owner's permanent mobiles filtered by the app and UPAD settings. Names pass through
	 * escapeForJS. It throws when a multi-user session has no extern user, and its callers turn
	 * that into an error result.
	 */
	private List<JSONPairedDeviceInfo> getPairedDeviceInfo(String sessionId, String clientType) throws Exception{
		List<JSONPairedDeviceInfo> ret = new ArrayList<JSONPairedDeviceInfo>();
		
		 // Loaded once because both branches need it: the Kunde branch for its multi-user flag and
		 // the other branch for its config and owner.
		 Session session = getBaseservice().getSessionAccessor().getSession(sessionId);
		// The constant comes first, so a null clientType, as pairMobile passes, falls through to
		// the else branch instead of throwing.
		if ("smartphonekunde".equals(clientType)){
			String deviceName=null;
			Boolean isApplos=false;
			if(session.isMultipleUsers()){
				//in case of ExternUser(from CompanyProvider) we return only the mobile of the user
				if(baseservice.getSecurityInfo().getExternUSER() != null){
					AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
					String userid = externUSER.getExternTokenData().getUserid();
					MobileTemporary mobileKunde = pairingStore.findFirstMobileKundeForUser(userid, sessionId);
					if(mobileKunde != null){
						deviceName = mobileKunde.getDisplayName();
						isApplos = mobileKunde.getApplos();
					}
				} else {
					// getPairedDevice and needsPairing catch this and return its message as the
					// result text with error 1.
					throw new Exception("No ExternUser for token found");
				}
			} else {
				// The second argument is true here and false in the else branch, where the result
				// is treated as the Berater mobile.
				MobileTemporary mobileKunde = getPairingStore().findFirstMobileForSession(sessionId, true);
				if (mobileKunde != null){
					deviceName = mobileKunde.getDisplayName();
					isApplos = mobileKunde.getApplos();
				}
			}
			
			// A temporary mobile with a blank name is not reported, so needsPairing counts it as
			// not paired.
			if (StringUtils.isNotBlank(deviceName)) {
				ret.add(new JSONPairedDeviceInfo(escapeForJS(deviceName), isApplos));
			}
		} else {
			MobileTemporary mobileBerater = getPairingStore().findFirstMobileForSession(sessionId, false);
			if (mobileBerater != null) {
				String deviceName = mobileBerater.getDisplayName();
				Boolean isApplos = mobileBerater.getApplos();
				if (StringUtils.isNotBlank(deviceName)) {
					ret.add(new JSONPairedDeviceInfo(escapeForJS(deviceName), isApplos));
				}
			} 
			
			// Permanent mobiles count only when the session config enables app or UPAD support;
			// otherwise only the temporary mobile is reported.
			if (session.getSessionConfigMutable().getAppSupport() || session.getSessionConfigMutable().getUpadSupport())
			{
				User user = userAccessor.getUser(session.getUser());
				if (user != null) {
					Set<Mobile> mobileList = user.getMobileListe();
					if (mobileList.size() > 0) {
						for (Mobile mobile : mobileList) {
							
							//If in Session-Config AppSupport is given and the Device is NOT UPAD
							//OR the UPAD-Support is given
								if (session.getSessionConfigMutable().getAppSupport() && !"UPAD".equals(mobile.getDeviceID()) 
									|| session.getSessionConfigMutable().getUpadSupport() && "UPAD".equals(mobile.getDeviceID()))
						    	{
									// Unlike the temporary mobiles, permanent ones are added
									// without a blank-name check.
									ret.add(new JSONPairedDeviceInfo(escapeForJS(mobile.getDisplayName()), mobile.getApplos()));
								}
						}
					}
				}
			}
		}
		
		return ret;
		
	}
	
	/**
	 * Combination of both escape methods to get the full escaping range for javascript interpolated into HTML
	 */
	private String escapeForJS(String s) {
		// JavaScript escaping runs first, so the backslashes it adds are left alone by the HTML
		// pass. A double quote becomes \" and then \&quot;, and < becomes &lt;.
		return StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(s));
	}

	@DocumentedType("Abfragen von gepaired Smartphonesname")
	@ResponseBody
	@RequestMapping(value = "/getpaireddevice", method = {RequestMethod.POST, RequestMethod.GET}, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@Secured("CONTENT_OWNER")
	public JSONPairedDevices getPairedDevice(@RequestBody JSONPairingInput input) throws Exception {
		
		// The supplied sessionid may be an extern token, so it is mapped to the real session id
		// before any lookup.
		String sessionid = getBaseservice().getSessionidFromExternToken(input.getSessionid());
		// The result starts as success and is changed only if collecting the devices throws.
		JSONPairedDevices ret = new JSONPairedDevices();
		ret.setMessage("OK");
		ret.setError(0);
		try {
		    ret.setDevices(getPairedDeviceInfo(sessionid, input.getClienttype()));
		} catch (Exception ex) {
			ret.setError(1);
			ret.setMessage(ex.getMessage());
		}
		return ret;
	}

	@DocumentedType("Abfragen ob vor Beginn des Signaturprozesses ein Pairing mit einem Smartphone notwendig ist. Liefert false wenn für den User berits ein Mobilephone gepaired ist.")
	@ResponseBody
	@RequestMapping(value = "/needspairing", method = {RequestMethod.POST, RequestMethod.GET}, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@Secured("CONTENT_OWNER")
	public JSONNeedsPairingResult needsPairing(@RequestBody JSONPairingInput input) throws Exception
	{
		String sessionid = getBaseservice().getSessionidFromExternToken(input.getSessionid());
		// The result object comes from validate, and any state it sets there is kept unless it is
		// overwritten below.
		JSONNeedsPairingResult ret = (JSONNeedsPairingResult) getBaseservice().validate(input,
				JSONNeedsPairingResult.class);

		try 
		{
		    List<JSONPairedDeviceInfo> pairedDevices = getPairedDeviceInfo(sessionid, input.getClienttype());
			// A non-empty list means there is a temporary mobile with a non-blank name or a
			// permanent mobile that passes the support filter.
			if (!pairedDevices.isEmpty()) {
				ret.setPairedDevices(pairedDevices);
				ret.setNeedsPairing(false);
			}
			else{
			    ret.setNeedsPairing(true);
			}
		}
		catch (Exception ex) {
			ret.setError(1);
			ret.setMessage(ex.getMessage());
			// If an error occurred assume pairing is needed.
			ret.setNeedsPairing(true);
		}

		return ret;
	}

	@DocumentedType("Pairing-Code für den aktuellen User anfordern. Dieser dient zur Anzeige in der Webapp und muss vom User in das Mobilephone als Login eingegeben werden. Der Pairing Code ist nur begrenzte Zeit gültig.")
	@ResponseBody
	@RequestMapping(value = "/requestcode", method = {RequestMethod.POST, RequestMethod.GET}, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@Secured("CONTENT_OWNER")
	public JSONRequestPairingCodeResult requestPairingCode(@RequestBody JSONPairingInput input) throws Exception
	{
		// The code is issued for whoever the session and client type name as owner, so the device
		// that enters it is bound to that user.
		JSONRequestPairingCodeResult ret = (JSONRequestPairingCodeResult) getBaseservice().validate(input,
				JSONRequestPairingCodeResult.class);

		Session session = getBaseservice().getSession(getBaseservice().getSessionidFromExternToken(input.getSessionid()));
		ret.setError(0);
		ret.setMessage("OK");
		
		// If it is extern session, or client type is smartphonekunde, user is KUNDE
		boolean kundenCode = session.isExtern() || input.getClienttype().equalsIgnoreCase("smartphonekunde"); 

		//get userID if ExternalToken / companyProvider
		String userid;
		// An extern user's own id keys the code; otherwise the literal "Kunde" does, which is the
		// same key getPairingCodeInfo uses for smartphonekunde lookups.
		if(baseservice.getSecurityInfo().getExternUSER() != null){
			AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
			userid = externUSER.getExternTokenData().getUserid(); 
		} else {
			userid = "Kunde";
		}
		
		// Berater codes are always stored under the session owner's user id.
		String userID = kundenCode ? userid : session.getUser();
		
		// An existing code sent by the client is fetched with the flag value pairMobile also
		// passes, while the read-only lookups pass false. The returned code is not used here.
		if (input.getCode() != null) {
			//Hole Code
			getPairingStore().getPairingCode(input.getCode(), true);
		}

		//Generate new code and save to cache
		boolean isNoSign=input.getIsNoSign()!=null?input.getIsNoSign():false;
		
		// The store creates a code that is unique in its cache and records the user, session,
		// Kunde flag, no-sign flag and embedded prefix for pairMobile to read back.
		PairingCode code = getPairingStore().createAndStoreUniquePairingCode(userID, session, kundenCode,isNoSign, input.getEmbeddedPrefix() );

		ret.setCode(code.getCode());
		// Lifetime is the remaining validity in milliseconds. For example, validUntil
		// 1,000,300,000 and a current time of 1,000,000,000 give 300000, which is five minutes.
		ret.setLifetime(code.getValidUntil() - new Date().getTime());
		return ret;
	}
	
	@DocumentedType("Existierenden Pairing-Code mit Gültigkeitsdauer holen.")
	@ResponseBody
	@RequestMapping(value = "/getPairingCodeInfo", method = {RequestMethod.POST, RequestMethod.GET}, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@Secured("CONTENT_OWNER")
	public JSONRequestPairingCodeResult getPairingCodeInfo(@RequestBody JSONPairingInput input) throws Exception 
	{
		// Built directly rather than by validate, so its status is only what this method sets.
		JSONRequestPairingCodeResult ret = new JSONRequestPairingCodeResult();
		ret.setError(0);
		ret.setMessage("OK");
		
		if(input.getCode()!= null){ //Servlet liefert schon den Code, diesen nur zurückgeben, damit die Gültigkeitszeit ermittelt werden kann
			// The false flag makes this a plain read; the code stays available for pairMobile.
			PairingCode pairingCode = getPairingStore().getPairingCode(input.getCode(), false);
			if(pairingCode != null){
				ret.setCode(pairingCode.getCode());
				ret.setLifetime(pairingCode.getValidUntil() - new Date().getTime());
				ret.setSendApplosMail(pairingCode.isSendApplosMail());
				ret.setSendApplosSms(pairingCode.isSendApplosSms());
			} else {
				// An unknown code is echoed back with lifetime -1 so the caller can tell it has no
				// validity left.
				ret.setCode(input.getCode());
				ret.setLifetime(-1L);
			}
		} else{
			// Without a code, the pending code is looked up by session and user. The sessionid is
			// used as given, without the extern-token mapping the other endpoints apply.
			String userId = input.getClienttype().equalsIgnoreCase("smartphonekunde") ? "Kunde" : baseservice.getSession(input.getSessionid()).getUser();
			
			PairingCode pairingCode = getPairingStore().getApplosPairingCode(input.getSessionid(), userId);
			if(pairingCode != null){
				ret.setCode(pairingCode.getCode());
				ret.setLifetime(pairingCode.getValidUntil() - new Date().getTime());
				ret.setSendApplosMail(pairingCode.isSendApplosMail());
				ret.setSendApplosSms(pairingCode.isSendApplosSms());
			}else{
				// "undefined" with lifetime -1 signals that no code exists for this session and
				// user.
				ret.setCode("undefined");
				ret.setLifetime(-1L);
			}
		}
		return ret;
	}

	@DocumentedType("Mobiles Endgerät mit dem aktuellen User verpaaren. Die muss für jedes Endgerät nur einmalig je Mobile durchgeführt werden. Es wird eine Token und UserID zurückgeliefer, mit der sich die Mobile-App dann zukünftig zu anmeldung verwenden muss.")
	@ResponseBody
	@RequestMapping(value = "/pairmobile", method = {RequestMethod.POST, RequestMethod.GET}, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@Transactional
	public JSONMobilePairingResult pairMobile(@RequestBody JSONMobilePairingInput input, HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		// This endpoint carries no @Secured role; the device proves itself only with the pairing
		// code.
		JSONMobilePairingResult ret = (JSONMobilePairingResult) getBaseservice().validate(input,
				JSONMobilePairingResult.class);

		// Under balancing, the code's owning node must handle the request. Another node answers
		// with a cookie and redirect and returns the validated result untouched.
		if (balancingCookieHelper.isBalancingActive()) {
			SessionNode node = sessionNodeDAO.findNodeForPairingCode(input.getPairingCode());
			if (node != null) {
				// When no node is recorded for the code, or it is this worker, processing
				// continues locally.
				if (!node.getNode().equals(balancingCookieHelper.getWorkerID())) {
					balancingCookieHelper.setCookieAndRedirect(node.getNode(), req, resp);
					return ret;
				}
			}
		}
		
		// Validity is checked before retrieval. An expired code yields codeexpired, and a valid
		// code that cannot be fetched yields codeinvalid.
		if (getPairingStore().pairingCodeStillValid(input.getPairingCode())) 
		{
			PairingCode pairingInfo = getPairingStore().getPairingCode(input.getPairingCode(), true);
			if (pairingInfo != null) {
				ret.setUserID(pairingInfo.getUserID());
				// Kunde codes reject a device whose ID is already in that user's permanent mobile
				// list. The pc client then receives an abort notification, and no token is issued.
				if (pairingInfo.isKundenCode()) {
					if (isMobileAlreadyPaired(pairingInfo.getUserID(), input.getDeviceID())) {
						ret.setError(1);
						ret.setMessage("Dieses Gerät ist bereits verbunden!");
						Log.jlog.debug("Error bereits verbunden");

						JSONSendNotification notification = processservice.createJSONSendNotificationObject("server",
								pairingInfo.getSessionID(), "pc",
								NotificationId.UNTERSCHRIFT_ABBRUCH.name(),
								pairingInfo.getUserID(), "abbruch", true);
						
						processservice.sendNotification(notification, pairingInfo.getUserID());
						return ret;
					}

					// The "OK" text is replaced by "kunde", the same role word whoIsPairingMobile
					// returns, so the device learns its role; any other text set by validate is
					// kept.
					if (ret.getMessage().equals("OK")) {
						ret.setMessage("kunde");
					}
				}
				
				ret.setIsNoSign(pairingInfo.isNoSign());
				// The token built from the code and device input becomes the device's credential
				// from now on; checkToken and unpair verify it through existsToken.
				String appID = getPairingStore().createAndStoreSecurePairingToken(pairingInfo, input);
				ret.setPairingToken(appID);
				
				// Only Kunde tokens are registered as customer ids, which checkToken looks up with
				// findNodeForCustomerID when the user id is "kunde".
				if (balancingCookieHelper.isBalancingActive() && pairingInfo.isKundenCode()) {
					sessionNodeDAO.addCustomerID(pairingInfo.getSessionID(), appID);
				}
				
				// Builds a comma-separated list of names; for example, devices "A" and "B" give
				// "A, B". Blank names are logged and left out.
				StringBuffer deviceNamesStringBuffer = new StringBuffer();
				// Send info to cockpit which device has been paired
				boolean notFirst = false;
				// The null client type selects the Berater branch of getPairedDeviceInfo. An
				// exception from it is not caught here and reaches handleExceptions.
				for (JSONPairedDeviceInfo device : getPairedDeviceInfo(pairingInfo.getSessionID(), null)) {
					if (StringUtils.isNotBlank(device.getDeviceName())) {
						if (notFirst) {
							deviceNamesStringBuffer.append(", ");
						}else{
							notFirst = true;
						}
						deviceNamesStringBuffer.append(device.getDeviceName());
					} else {
						Log.jlog.error("Error in InSignMobilePairingService -> /pairmobile: deviceName must not be empty, deviceName is: "+device.getDeviceName()+".");
					}
				}
				// The device-name list goes in the slot that the abort notification above fills
				// with the user ID.
				JSONSendNotification createJSONSendNotificationObject = processservice.createJSONSendNotificationObject("server",
						pairingInfo.getSessionID(), "pc", 
						NotificationId.SMARTPHONE_PAIRED.name(), 
						deviceNamesStringBuffer.toString(), 
						messageSource.getMessage("pairing.message.successpairing"), true);
				processservice.sendNotification(createJSONSendNotificationObject, pairingInfo.getUserID());
			} else {
				ret.setError(1);
				ret.setMessage(messageSource.getMessage("pairing.error.codeinvalid"));
				Log.jlog.debug("Mobile pairing failed. Invalid Code.");
			}
		} else {
			ret.setError(1);
			ret.setMessage(messageSource.getMessage("pairing.error.codeexpired"));
			Log.jlog.debug("Mobile pairing failed. Code expired.");
		}
		return ret;
	}

	@DocumentedType("Prüfen, ob das Pairingtoken zum Kunden gehört oder zu einem Berater.")
	@ResponseBody
	@RequestMapping(value = "/whoispairingmobile", method = {RequestMethod.POST, RequestMethod.GET}, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public JSONBasicResult whoIsPairingMobile(@RequestBody JSONMobilePairingInput input) throws Exception 
	{
		JSONBasicResult ret = (JSONBasicResult) getBaseservice().validate(input,
				JSONBasicResult.class);
		
		// The same expiry-then-retrieval order as pairMobile, so the two endpoints return the same
		// errors for the same code.
		boolean codeValid = getPairingStore().pairingCodeStillValid(input.getPairingCode());
		if (codeValid) 
		{
			// The false flag keeps this lookup from affecting the code that pairMobile will later
			// use.
			PairingCode pairingInfo = getPairingStore().getPairingCode(input.getPairingCode(), false);
			if(pairingInfo != null){
				if (pairingInfo.isKundenCode()) 
				{
					ret.setError(0);
					ret.setMessage("kunde");	
					return ret;
				}

				ret.setError(0);		
				ret.setMessage("berater");	
			} else {
				ret.setError(1);
				ret.setMessage(messageSource.getMessage("pairing.error.codeinvalid"));
				Log.jlog.debug("Mobile pairing failed. Invalid Code.");
			}
		} else {
			ret.setError(1);
			ret.setMessage(messageSource.getMessage("pairing.error.codeexpired"));
			Log.jlog.debug("Mobile pairing failed. Code expired.");
		}
		return ret;
	}

	
	/**
	 * Returns true only when one of the user's permanent mobiles has exactly this device ID. The
	 * match is case-sensitive; an unknown user gives false, and a null device ID never matches.
	 */
	protected boolean isMobileAlreadyPaired(String userID, String a_strMobileID) {
		User user = getUserAccessor().getUser(userID);
		if (user == null) {
			return false;
		}

		for (Iterator<Mobile> oIterator = user.getMobileListe().iterator(); oIterator.hasNext();) {
			Mobile oMobile = oIterator.next();
			if (oMobile.getDeviceID().equals(a_strMobileID)) {
				return true;
			}
		}

		return false;
	}

	@DocumentedType("Mobiles Endgerät mit bereits vorhandenem Token (AppID) anmelden. Dient nur zu Prüfung ob das Token noch gültig ist, da es durch De-Pairing sein gültig verloren haben könnte.")
	@ResponseBody
	@RequestMapping(value = "/checktoken", method = {RequestMethod.POST, RequestMethod.GET}, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public JSONBasicResult checkToken(@RequestBody JSONCheckTokenInput input, HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		
		// This endpoint carries no @Secured role; the pairing token in the input is the only
		// credential checked.
		JSONBasicResult ret = (JSONBasicResult) getBaseservice().validate(input,
				JSONBasicResult.class);
		
		if (balancingCookieHelper.isBalancingActive()) {
			SessionNode node = null;
			// User id "kunde", in any case, means the token was registered as a customer id in
			// pairMobile; other tokens are looked up as secure tokens.
			if(input.getUserID().toLowerCase().equals("kunde")){
				node = sessionNodeDAO.findNodeForCustomerID(input.getPairingToken());
			} else {
				node = sessionNodeDAO.findNodeForSecureToken(input.getPairingToken());
			}
			
			// A token with no node and no local store entry is rejected at once with the repair
			// message.
			if (node == null && false == getPairingStore().existsToken(input.getUserID(), input.getPairingToken())) {
				ret.setError(1);
				ret.setMessage(messageSource.getMessage("pairing.error.repair"));
				Log.jlog.debug("Mobile not paired any more because nodeid was null. please re-pair.");
				return ret;
			}
			
			// A token owned by another node is redirected, and an empty JSONBasicResult is
			// returned instead of the validated one.
			if (node != null) {
				if (!node.getNode().equals(balancingCookieHelper.getWorkerID())) {
					balancingCookieHelper.setCookieAndRedirect(node.getNode(), req, resp);
					return new JSONBasicResult();
				}
			}
		}
		
		// This local check also runs under balancing when the node is this worker. On success the
		// result from validate is returned unchanged.
		if (false == getPairingStore().existsToken(input.getUserID(), input.getPairingToken())) {
			ret.setError(1);
			ret.setMessage(messageSource.getMessage("pairing.error.repair"));

            Log.jlog.debug("UserID" + input.getUserID());

            //Request Context
            Log.jlog.debug("Request URL" + req.getRequestURL());
			Log.jlog.debug("Mobile not paired any more. please re-pair.");
		}

		return ret;
	}

	@DocumentedType("Mobiles Endgerät mit bereits vorhandenem Token wieder entkoppeln.")
	@ResponseBody
	@RequestMapping(value = "/unpair", method = {RequestMethod.POST, RequestMethod.GET}, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@Transactional
	public JSONBasicResult unpair(@RequestBody JSONUnpairInput input)
			throws Exception {
		JSONBasicResult ret = (JSONBasicResult) getBaseservice().validate(input,
				JSONBasicResult.class);

		// When a session id is given, its owner replaces any userID from the input, so the token
		// is checked against the session owner.
		if(input.getSessionid() != null && input.getSessionid().trim().length() > 0)
		{
			input.setUserID(getBaseservice().getSessionAccessor().getSession(input.getSessionid()).getUser());
		}
				
		// An unknown token means the device was already unpaired, so nothing is removed.
		if (false == getPairingStore().existsToken(input.getUserID(), input.getPairingToken())) {
			ret.setError(1);
			ret.setMessage(messageSource.getMessage("pairing.error.depaired"));
			Log.jlog.debug("De-Pairing failed. Was already de-paired.");
		} else {
			// The Kunde role is tested first. Its waiting clients are notified only when the
			// session id is non-blank, and always with the "smartphonekunde" client type.
			if (getPairingStore().isKunde(input.getUserID(), input.getPairingToken())) {
				if(input.getSessionid() != null && input.getSessionid().trim().length() > 0)
				{
					Session session = getBaseservice().getSessionAccessor().getSession(input.getSessionid());

					//determine clientType
					String clientType = getPairingStore().getClientType(input.getUserID(), input.getPairingToken());
					
					notifyAndRemoveWaitingClients(session, "smartphonekunde", 
							processservice.findUseridForSession(session, clientType), input.getPairingToken());
				
				}
			} else {
				// Berater tokens need a non-null session id and session before notifying, and they
				// use the client type the store recorded for the token.
				if (getPairingStore().isBerater(input.getUserID(), input.getPairingToken())) {
					if(input.getSessionid() != null){
						Session session = getBaseservice().getSessionAccessor().getSession(input.getSessionid());
						if(session!= null){
							//determine clientType
							String clientType = getPairingStore().getClientType(input.getUserID(), input.getPairingToken());
							
							notifyAndRemoveWaitingClients(session, clientType,
									processservice.findUseridForSession(session, clientType), input.getPairingToken());
						}
					}
				} else {
					// A token that is neither Kunde nor Berater is refused, and the early return
					// leaves it in the store.
					ret.setError(1);
					ret.setMessage("Denied");
					Log.jlog.debug("De-Pairing failed. Denied.");
					return ret;
				}
			}
			// Removal comes after notification, so waiting clients are told of the unpairing
			// before the token disappears.
			getPairingStore().removeMobile(input.getUserID(), input.getPairingToken());
			ret.setMessage(messageSource.getMessage("pairing.message.depaired"));
			Log.jlog.debug("Mobile de-pairing success.");
		}

		return ret;
	}
	
	
	@DocumentedType("Hole liste der permanent gepairten Geräte")
	@ResponseBody
	@RequestMapping(value = "/getpairedmobiles", method = {RequestMethod.POST, RequestMethod.GET}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@Secured("CONTENT_OWNER")
	public JSONPairedMobilesResult getpairedmobiles(@RequestParam(value = "sessionid") Session session)
			throws Exception {


		// Spring binds the sessionid request parameter to a Session object before this method
		// runs.
		JSONPairedMobilesResult ret = new JSONPairedMobilesResult();
		ret.setError(0);
		ret.setMessage("OK");
		User user = userAccessor.getUser(session.getUser());
		
		// A new instance is created per call because SimpleDateFormat is not thread-safe, so it
		// must not become a shared field. A missing date becomes an empty string.
		final SimpleDateFormat format = new SimpleDateFormat("MM dd, yyyy HH:mm:ss");
		for (Mobile mobile : user.getMobileListe()) {
			JSONPairedMobileResult retmobile = new JSONPairedMobileResult();
			retmobile.setDisplayName(mobile.getDisplayName());
			retmobile.setPhoneNumber(mobile.getPhoneNumber());
			retmobile.setDeviceID(mobile.getDeviceID());
			retmobile.setId(mobile.getId());
			retmobile.setLastUsed(mobile.getLastUsed()!=null?format.format(mobile.getLastUsed()):"");
			retmobile.setInitalCreation(mobile.getInitalCreation()!=null?format.format(mobile.getInitalCreation()):"");
			ret.getMobiles().add(retmobile);
		}
		
		//find berater mobile which has no link to the user entity
		MobileTemporary temporaryMobileBerater = pairingStore.findFirstMobileForSession(session.getId(), false);
		if (null != temporaryMobileBerater) {
			JSONPairedMobileResult retmobile = new JSONPairedMobileResult();
			retmobile.setDisplayName(temporaryMobileBerater.getDisplayName());
			retmobile.setPhoneNumber(temporaryMobileBerater.getPhoneNumber());
			retmobile.setDeviceID(temporaryMobileBerater.getDeviceID());
			retmobile.setId(temporaryMobileBerater.getId());
			retmobile.setLastUsed(temporaryMobileBerater.getLastUsed()!=null?format.format(temporaryMobileBerater.getLastUsed()):"");
			retmobile.setInitalCreation(temporaryMobileBerater.getInitalCreation()!=null?format.format(temporaryMobileBerater.getInitalCreation()):"");
			ret.getMobiles().add(retmobile);
		}
		
		return ret;
	}
	
	
	@DocumentedType("Alle mobilen Endgeräte des Users entkoppeln.")
	@ResponseBody
	@RequestMapping(value = "/unpairall", method = {RequestMethod.POST, RequestMethod.GET}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@Secured("CONTENT_OWNER")
	public JSONBasicResult unpair(@NotEmpty @RequestParam(value = "sessionid") Session session, HttpServletResponse resp)
			throws Exception {
		JSONBasicResult ret = new JSONBasicResult();

		// Temporary mobiles are removed first, then permanent ones. The non-short-circuit |= makes
		// removeAllMobiles run even when the first call already removed something.
		boolean unpair = getPairingStore().unpairTemporaryMobilesforUser(session.getUser(), session.getId());
		unpair |= userAccessor.removeAllMobiles(session.getUser());

		// Success means at least one of the two removals reported a change; otherwise an error is
		// returned and no client is notified.
		if (unpair) {
			Log.jlog.debug("Mobile de-pairing success.");
			//notify remaining smartphones, don't matter what their pairing is
			notifyAndRemoveWaitingClients(session, "smartphone", session.getUser(), null);
			// Passing a null token removes every waiting client of each type, not just one device.
			notifyAndRemoveWaitingClients(session, "upad", session.getUser(), null);
			ret.setError(0);
			ret.setMessage(messageSource.getMessage("pairing.message.successdepairing"));
		} else {		
			ret.setError(1);
			ret.setMessage(messageSource.getMessage("pairing.error.generaldepairing"));
		}

		return ret;
	}
	
	
	@DocumentedType("Alle Kundengeräte der Session entkoppeln.")
	@ResponseBody
	@RequestMapping(value = "/unpairallCustomer", method = {RequestMethod.POST, RequestMethod.GET}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	@Secured("CONTENT_OWNER")
	public JSONBasicResult unpairCustomer(@NotEmpty @RequestParam(value = "sessionid") Session session, HttpServletResponse resp)
			throws Exception {
		// Only the single-user branch sets a message. Error is always 0, even when nothing was
		// unpaired, and no waiting clients are notified.
		JSONBasicResult ret = new JSONBasicResult();
		
		// Multiple-User Session need to be treated differently
		if(false == session.isMultipleUsers()) {
			Log.jlog.debug("Mobile de-pairing ExternUser.");
			// In a single-user session, every temporary Kunde mobile of the session is unpaired.
			getPairingStore().unpairTemporaryMobilesWithZuordnungKunde(session.getId());
			ret.setMessage(messageSource.getMessage("pairing.message.successdepairing"));
		} else if(baseservice.getSecurityInfo().getExternUSER() != null){
			//get userID of the ExternUser
			String userid = baseservice.getSecurityInfo().getExternUSER().getExternTokenData().getUserid();
			// In a multi-user session, only the calling extern user's temporary mobiles are
			// unpaired.
			if(getPairingStore().unpairTemporaryMobilesforUser(userid, session.getId())){
				Log.jlog.debug("Mobile unpaired for ExternUser: " + userid);
			} else {
				Log.jlog.debug("NOTHING unpaired for ExternUser: " + userid);
			}
		} else {
			Log.jlog.debug("NOTHING UNPAIRED!!! NO ExternUser found");
		}
		ret.setError(0);
			
		return ret;
	}
	
	
	/**
	 * Notifies waiting clients of the unpairing and removes them from the session.
	 * @param session Session object where connected clients are waiting for sign.
	 * @param clientType client type to notify, e.g. "smartphone", "smartphonekunde" or "upad".
	 * @param userid user id sent with the notification.
	 * @param pairingToken token to search for session waiters.
	 *                     If null, removes all waiting clients of the corresponding client type.
	 */
	protected void notifyAndRemoveWaitingClients(Session session, String clientType, String userid, String pairingToken) { 
		// A null client type, for example when the store has none recorded for a token, skips both
		// notification and removal.
		if (clientType == null) {
			return;
		}
		
		// Without a waiting sign client nothing is sent or removed.
		if (session.hasWaitingSignClient()) {
			session.sendNotification(clientType,
					NotificationId.SMARTPHONE_UNPAIRED.name(),
					userid,
					messageSource.getMessage("pairing.message.disconnected"), true, pairingToken);
			
			// A token removes only that device's waiting client; null removes every waiting client
			// of the client type for the session owner.
			if (pairingToken != null) {
				getBaseservice().getSessionAccessor().removeWaitingSignClient(session.getUser(), clientType, pairingToken);

			} else {
				getBaseservice().getSessionAccessor().removeAllWaitingSignClients(session.getUser(), clientType);
			}
		}
	}

	/**
	 * Every exception not caught in the handlers above is delegated to the base service, which
	 * writes the response.
	 */
	@ExceptionHandler({Exception.class})
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception {
		getBaseservice().handleExceptions(request, response, exp);
	}
	
	@RequestMapping({"/openupadpairingwindow" }) 
    public String openUpad(@RequestParam(value="url") String url, Model model) throws Exception {
		// The url parameter is handed unchanged to the "upadpairingwindow" view as a model
		// attribute.
		model.addAttribute("url", url);
		return "upadpairingwindow";
	}
	
	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}
	public UserAccessor getUserAccessor() {
		return userAccessor;
	}
	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}
	public InSignBaseService getBaseservice() {
		return baseservice;
	}

	public void setPairingStore(PairingStore pairingStore) {
		this.pairingStore = pairingStore;
	}

	public PairingStore getPairingStore() {
		return pairingStore;
	}


	public void setProcessservice(InSignProcessService processservice) {
		this.processservice = processservice;
	}

	public InSignProcessService getProcessservice() {
		return processservice;
	}

}
