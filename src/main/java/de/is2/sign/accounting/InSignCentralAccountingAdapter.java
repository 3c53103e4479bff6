/*
 * Records accounting data for signing sessions: each status change, handover or signature is
 * written into an AccountingDaten record, found or created by an accounting session id from
 * InSignCentralAPIMapper, filled in by that mapper and then saved through the DAO. Before anything
 * is recorded, filterHit drops the event if the session is never to be persisted, if its user name
 * matches a configured regex, or if the request comes from a configured IP range. These filters
 * are built once the bean is set up and rebuilt each time properties are reloaded.
 */
package de.is2.sign.accounting;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.AccountingDaten;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.AccountingDAO;
import de.is2.sign.service.model.nonpersist.VorgangStatusChange;
import de.is2.sign.service.rest.json.JSONClientInfo;
import de.is2.signcentral.service.vorgang.rest.json.JSONClientInput;
import de.is2.signcentral.service.vorgang.rest.json.JSONStatusChangeInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.web.util.matcher.IpAddressMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("singleton")
public class InSignCentralAccountingAdapter implements PropertyReloadingWatcher {

	@Autowired @Qualifier("accountingDAO")
	private AccountingDAO vorgangDAO;

	@Autowired @Qualifier("inSignCentralAPIMapper")
	private InSignCentralAPIMapper apiMapper;
	
	@Value("${accounting.filter.userName}")
	private String userNameFilter;

	/**
	 * Semicolon-separated list of addresses or CIDR ranges, each turned into one IpAddressMatcher.
	 */
	@Value("${accounting.filter.ip}")
	private String ipFilter;
	
	private Pattern patternUserName;
	private final List<RequestMatcher> requestMatchers = new ArrayList<RequestMatcher>();

	/**
	 * Runs once after injection and again from propertiesRealoded, so both filter sets reflect the
	 * current property values.
	 */
	@PostConstruct
	private void constructFilterPatterns() {
		if(userNameFilter!=null && userNameFilter.trim().length()>0) {
			try {
				patternUserName = Pattern.compile(userNameFilter);
			} catch (Exception e) {
				Log.jlog.error("error compiling pattern \"" + userNameFilter + "\"", e);
			}
		}
		
		// Cleared before rebuilding, so a reload replaces the IP matchers instead of adding to
		// them.
		requestMatchers.clear();
		if(ipFilter!=null && ipFilter.trim().length()>0) {
			try {
				String[] ipsToFilter = ipFilter.split(";");
				
				for(String ip:ipsToFilter) {
					try {
						requestMatchers.add(new IpAddressMatcher(ip.trim()));
					} catch (Exception e) {
						Log.jlog.error("error constructing IpAddressMatcher from IP \"" + ip + "\"", e);
					}
				}
			} catch (Exception e) {
				Log.jlog.error("error parsing IPs to filter: \"" + ipFilter + "\"" , e);
			}
		}
	}
	
	/**
	 * Records the creation of a session as an Erstellung status change that has no client info.
	 */
	public void addVorgang(Session session, HttpServletRequest request) {
		addStatusChange(session,  VorgangStatusChange.Erstellung, request, null);
	}

	
	@Transactional
	public void addStatusChange(Session session, VorgangStatusChange statusChange, HttpServletRequest request, JSONClientInfo clientInfo) {
		if(!filterHit(session, request)) {
			// The event time is taken at the moment of the call.
			JSONStatusChangeInput change = createStatusChangeInput(statusChange, request, clientInfo, new Date());
			addStatusChange(session, change);
		}
	}
	
	@Transactional
	public void addAushaendigungStatusChange(Session session, Aushaendigung aushaendigung, HttpServletRequest request, JSONClientInfo clientInfo) {
		if(!filterHit(session, request)) {
			VorgangStatusChange statusChange;
			// A handover that also closes the session is recorded as Abschliessen, and any other
			// handover as Aushaendigen.
			statusChange = aushaendigung.isAbschliesen() ? VorgangStatusChange.Abschliessen : VorgangStatusChange.Aushaendigen;
			// Uses the handover's own timestamp rather than the current time.
			JSONStatusChangeInput change = createStatusChangeInput(statusChange, request, clientInfo, aushaendigung.getTimestamp());
			change.setNumEmailRecipients(aushaendigung.getEmail().size());
			// Documents count as downloaded only when the handover types include "Datei".
			if(aushaendigung.getTypen().contains("Datei")) {
				change.setDocumentsDownloaded(true);
			}
			addStatusChange(session, change);
		}
	}

	@Transactional
	public void addSignature(Session session, SignatureData signature, String docid, HttpServletRequest request) {
		if(!filterHit(session, request)) {
			
			AccountingDaten vorgang = getVorgang(session);
			try {
				getApiMapper().addSignature(vorgang, session, signature, docid);
			} catch ( IOException e ) {
				Log.jlog.fatal( "inSignCentralAPIMapper konnte die Signatur nicht hinzufügen! " + e);
			}
			// An IOException from the mapper is logged and the record is still saved.
			getVorgangDAO().save(vorgang);
		}
	}
	
	private void addStatusChange(Session session, JSONStatusChangeInput statusChange) {
		AccountingDaten vorgang = getVorgang(session);
		
		try {
			getApiMapper().addStatusChange(vorgang, session, statusChange);
		} catch ( IOException e ) {
			Log.jlog.fatal( "inSignCentralAPIMapper konnte den statusChange nicht hinzufügen! " + e);
		}
		getVorgangDAO().save(vorgang);
	}
	
	private JSONStatusChangeInput createStatusChangeInput(VorgangStatusChange statusChange, HttpServletRequest request, JSONClientInfo clientInfo, Date time) {
		JSONStatusChangeInput result = new JSONStatusChangeInput();
		result.setStatusChange(statusChange.toString());
		result.setTime(time);
		
		result.setClientInfo(createJSONClientInput(request, clientInfo));
		return result;
	}
	
	/**
	 * Reuses the first stored record for the accounting session id if there is one; otherwise it
	 * builds a new record with that id, which reaches the database only through the later save.
	 */
	private AccountingDaten getVorgang(Session session) {
		String accountingSessionID = getApiMapper().getAccountingSessionID(session);
		List<AccountingDaten> vorgaenge = getVorgangDAO().get(accountingSessionID);
		AccountingDaten vorgang;
		if(vorgaenge.size()>0) {
			vorgang = vorgaenge.get(0);
		} else {
			vorgang = new AccountingDaten();
			vorgang.setSessionid(accountingSessionID);
		}
		
		return vorgang;
	}

	/**
	 * Mapper-supplied client info is applied first and request data after it, so remote address,
	 * user agent and referer from the request win for any field both set.
	 */
	private JSONClientInput createJSONClientInput(HttpServletRequest request, JSONClientInfo clientInfo) {
		JSONClientInput result = new JSONClientInput();

		if(clientInfo!=null) {
			getApiMapper().updateClientInput(result, clientInfo);
		}

		if(request!=null) {
			result.setIpAddress(request.getRemoteAddr());			
			result.setUserAgent(request.getHeader("user-agent"));
			result.setReferer(request.getHeader("referer"));
		}
		
		return result;
	}

	/**
	 * Returns true when the event must not be recorded; checks run in order (never-persist flag,
	 * user name, IP) and the first hit decides.
	 */
	private boolean filterHit(Session session, HttpServletRequest request) {
		if(session.isNeverPersist()) return true;
		
		String user = session.getUser();
		// matches() needs the whole user name to fit, so "test.*" filters "testuser" but not
		// "mytest"; with no compiled pattern no user is filtered.
		boolean userNameFilterHit = (patternUserName!=null) ? patternUserName.matcher(user).matches() : false;
		
		if(userNameFilterHit) {
			Log.jlog.debug("Daten für Vorgang " + session.getId() + " werden nicht an inSign-Central übertragen: userName " + user + " entspricht Regex " + patternUserName.toString());
			return userNameFilterHit;
		}

		for(RequestMatcher matcher:requestMatchers) {
			if(matcher.matches(request)) {
				Log.jlog.debug("Daten für Vorgang " + session.getId() + " werden nicht an inSign-Central übertragen: Request wurde durch RequestMatcher " + matcher + " gefiltert");
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Called on property reload to rebuild both filters from the new values.
	 */
	public void propertiesRealoded() {
		constructFilterPatterns();
	}
	

	public void setVorgangDAO(AccountingDAO vorgangDAO) {
		this.vorgangDAO = vorgangDAO;
	}

	public AccountingDAO getVorgangDAO() {
		return vorgangDAO;
	}

	public void setApiMapper(InSignCentralAPIMapper apiMapper) {
		this.apiMapper = apiMapper;
	}

	public InSignCentralAPIMapper getApiMapper() {
		return apiMapper;
	}
}
