/*
 * Renders the signing app page: the handler gathers the request's message texts as a JSON string,
 * the request locale's language, the flags and touch device setting from the immutable session
 * config, an optional code and a PEM-encoded public key into the model, then returns the "signapp"
 * view. Spring resolves the session from the "sessionid" parameter, and the accessor and pairing
 * service are exposed through getters and setters.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.security.RSAEncryptionUtil;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.InSignMobilePairingService;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.utils.KeystoreUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.support.RequestContextUtils;

@Controller
public class InSignAppViewController {

	@Autowired
	@Qualifier("userAccessor")
	protected UserAccessor userAccessor;

	@Autowired
	@Qualifier("sessionConfigImmutable")
	private ISessionConfigImmutable sessionConfigImmutable;
	
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;
	
	@Autowired
	@Qualifier("inSignMobilePairingService")
	protected InSignMobilePairingService mobilePairingService;

	@Autowired
	@Qualifier("rsaEncryptionUtil")
	private RSAEncryptionUtil rsaEncryptionUtil;

	@Autowired
	@Qualifier("keystoreUtils")
	private KeystoreUtils keyutils;

	/**
	 * Access needs one of the listed authorities; Spring converts the optional sessionid parameter
	 * into a Session before the method runs.
	 */
	@RequestMapping(value = "/signapp", method = RequestMethod.GET)
	@Secured({ "CONTENT_OWNER", "CONTENT_ALLOWNULLSESSION" })
	public String signapp(@RequestParam(value = "sessionid", required = false) Session session,
			@RequestParam(value = "code", required = false) String code, ModelMap model,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// The code attribute is set only when the parameter is present, so the view can tell a
		// missing code from an empty one.
		if (code != null) {		
			model.addAttribute("code", code);
		}
		
		Map<String, String> messages = baseservice.messages(request).getMessages();
		ObjectMapper mapper = new ObjectMapper();
		// The message map is embedded as one JSON string, built by a new ObjectMapper on each
		// request.
		model.addAttribute("messages", mapper.writeValueAsString(messages));
		// Only the language part of the resolved locale is passed, e.g. "de" for a German locale
		// with a region.
		model.addAttribute("locale", RequestContextUtils.getLocale(request).getLanguage().toString());
		
		// These values come from the shared session config, so every request sees the same
		// settings.
		model.addAttribute("devMode", sessionConfigImmutable.isDevMode());
		model.addAttribute("unpairOnLock", sessionConfigImmutable.isUnpairOnLock());
		model.addAttribute("isNoGPS", sessionConfigImmutable.isNoGPS());
		model.addAttribute("touchDevices", sessionConfigImmutable.getTouchDevices());
		// The public key the page encrypts the checksum of its signature data with; RSAEncryptionUtil checks it with the private key.
		model.addAttribute("checksumKey", keyutils.writeKeyToPem(rsaEncryptionUtil.getEncryptionCertificateBiometricData().getPublic()));
		
		return "signapp";
	}

	
	/**
	 * Accessors let the injected dependencies be read or replaced outside Spring wiring.
	 */
	public UserAccessor getUserAccessor() {
		return userAccessor;
	}

	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}	

	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}
	
	public InSignBaseService getBaseservice() {
		return baseservice;
	}
	
	public void setMobilePairingService(InSignMobilePairingService mobilePairingService) {
		this.mobilePairingService = mobilePairingService;
	}
	
	public InSignMobilePairingService getMobilePairingService() {
		return mobilePairingService;
	}

}
