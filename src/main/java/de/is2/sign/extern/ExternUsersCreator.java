/*
 * Registers external users on a session and reissues their credentials, returning a result with
 * the plaintext password, token and access link. Passwords are taken from the request or
 * generated, the user object holds only their SHA-256 hash, and the link is built from the token
 * by ExternLinkBuilder. createExternUser adds the user to the session and optionally sends the
 * password by SMS; updatePassword and updateExternUser keep the token, so the access link stays
 * the same.
 */
package de.is2.sign.extern;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.AppIDGenerator;
import de.is2.sign.service.rest.json.JSONExternUserResult;
import de.is2.sign.service.rest.json.JSONStartExtern;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.sms.SmsSendingException;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class ExternUsersCreator {
	
	@Autowired
	@Qualifier("smsSender")
	private ISMSSender smsSender;
	
	@Autowired
	@Qualifier("externLinkBuilder")
	private ExternLinkBuilder externLinkBuilder;

    @Autowired
    @Qualifier("appIDGenerator")
    private AppIDGenerator appIDGenerator;

	@Autowired
	@Qualifier("is2MessageSource")
	private IS2MessageSource messageSource;
    
    
    /**
     * SHA-256 encoder, used with a null salt in both places it is called.
     */
    private ShaPasswordEncoder encoder = new ShaPasswordEncoder(256);
    
	public JSONExternUserResult createExternUser(Session session, JSONStartExtern inputUser) throws URISyntaxException, SmsSendingException {

		ExternUser externUser = new ExternUser();

		// Id and token are generated independently; only the token ends up in the access link.
		final String userid = appIDGenerator.createID64();
		final String token = appIDGenerator.createID64();

		// Mitgeliefertes Passwort uebernehmen, sonst ein neues generieren
		final String password = getOrGeneratePassword(inputUser);

		setExternUserData(inputUser, externUser, userid, token, password);
		
		// The user joins the session list before the SMS step, so an SmsSendingException leaves it
		// registered while the caller gets no result.
		session.getExternUserList().add(externUser);

		sendSmsIfNecessary(session, inputUser, externUser, password);

		return createExternUserResult(externUser, password);
	}

	private String getOrGeneratePassword(JSONStartExtern inputUser) {
		String password;
		
		// A blank supplied password counts as absent, so "  " gets a generated one.
		if( StringUtils.isNotBlank(inputUser.getPassword()) ) {
			password =  inputUser.getPassword();
		} else {
			password = appIDGenerator.generatePw();
		}
		
		return password;
	}

	private JSONExternUserResult createExternUserResult(ExternUser externUser, String password) throws URISyntaxException {
		JSONExternUserResult result = new JSONExternUserResult();
		
		result.setPassword(password);
		result.setExternUser(externUser.getRecipient());
		result.setToken(externUser.getToken());
		// The link is built from the stored token, so it matches what the user object holds.
		result.setExternAccessLink(externLinkBuilder.buildLink(externUser.getToken()));
		result.setError(0);
		result.setMessage("ok");
		return result;
	}

	private void sendSmsIfNecessary(Session session, JSONStartExtern inputUser, ExternUser externUser, String password) throws SmsSendingException {

		// The request flag alone decides; the session's SMS setting is not consulted here.
		if( inputUser.isSendSMS() ) {
			sendSMS(session, externUser, password);
		}
	}

	private void setExternUserData(JSONStartExtern inputUser, ExternUser externUser, String userid, String token, String password) {
		// Only the hash is stored; the plaintext survives only in the returned result.
		externUser.setPassword(encoder.encodePassword(password, null));
		externUser.setUserid(userid);
		// The recipient must be non-null; it is normalised, so " Ab " becomes "ab".
		externUser.setRecipient(inputUser.getRecipient().trim().toLowerCase());
		externUser.setToken(token);
		externUser.setTokenused(false);
		externUser.setSendEmails(inputUser.isSendEmails());
		externUser.setSingleSignOnEnabled(inputUser.isSingleSignOnEnabled());
		externUser.setSender(inputUser.getSender());
		externUser.setSubject(inputUser.getSubject());
		externUser.setText(inputUser.getText());
		
		// Role type, SMS recipient and roles are only overwritten when supplied, so an update
		// keeps earlier values for missing ones.
		if (inputUser.getRoletype() != null) {
			externUser.setRoletype(inputUser.getRoletype());
		}
		if (StringUtils.isNotBlank(inputUser.getRecipientsms())) {
			externUser.setRecipientsms(inputUser.getRecipientsms().trim());
		}

		if(inputUser.getRoles() != null) {
			// Duplicate roles from the array collapse in the set.
			externUser.setRoles(  new HashSet<>(Arrays.asList(inputUser.getRoles()))  ) ;
		}

	}

	/**
	 * Generiert ein neues Passwort fuer den externen User und setzt den Token
	 * wieder auf unbenutzt.
	 *
	 * @param input Ergebnis, in das das neue Passwort geschrieben wird
	 * @param externUser Person deren Daten geändert werden sollen
	 *            
	 * @return das aktualisierte Ergebnis
	 * @throws URISyntaxException 
	 */
	public JSONExternUserResult updatePassword(JSONExternUserResult input, ExternUser externUser) throws URISyntaxException {
		// The token is kept and marked unused again, so the existing link can be used again with
		// the new password.
		String generatePw = appIDGenerator.generatePw();
		
		externUser.setPassword(encoder.encodePassword(generatePw, null));
		externUser.setTokenused(false);
		
		input.setPassword(generatePw);
		input.setError(0);
		input.setMessage("User update successful!");
		input.setUsermessage("Passwort wurde geändert");
		
		return input;
	}

	/**
	 * Aktualisiert die Daten des externen Users mit einer neuen userid und
	 * dem mitgelieferten oder einem neu generierten Passwort.
	 *
	 * @param inputUser neue Daten des Users
	 * @param externUser Person deren Daten geändert werden sollen
	 *            
	 * @return das Ergebnis mit Passwort, Token und Zugangslink
	 * @throws URISyntaxException 
	 */

	public JSONExternUserResult updateExternUser(JSONStartExtern inputUser, ExternUser externUser) throws URISyntaxException {

		// A new userid is assigned while the token is passed back unchanged.
		final String password = getOrGeneratePassword(inputUser);

		final String userid = appIDGenerator.createID64();
		setExternUserData(inputUser, externUser, userid, externUser.getToken(), password);

		return createExternUserResult(externUser, password);
	}
	
	private void sendSMS(Session session, ExternUser externUser, String string) throws SmsSendingException {
		// In dev mode, a recipient equal to the literal "+7007" gets no SMS; otherwise the text is
		// the localised externpasswort.sms.text with the password as argument.
		if (session.getSessionConfigImmutable().isDevMode() && externUser.getRecipientsms().equals("+7007")) {
			
		} else {
			smsSender.sendSMS(messageSource.getMessage("externpasswort.sms.text", new Object[] { string }), externUser.getRecipientsms());
		}
	}

	/**
	 * Returns the injected generator.
	 */
	public AppIDGenerator getAppIDGenerator() {
		return appIDGenerator;
	}
	
	
}
