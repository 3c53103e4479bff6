package de.is2.sign.accounting;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.AccountingDaten;
import de.is2.sign.service.model.accessor.AccountingDAO;
import de.is2.sign.service.rest.json.CheckResult;
import de.is2.signcentral.service.vorgang.rest.json.JSONSessionInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Der Job versucht Accounting-Daten an das Accounting-Portal zu senden.
 * Der Aufruf erfolgt als Runnable.
 * 
 * Die Datenübergabe erfolgt als REST-Call (mit BasicAuth) mit der Liste von 
 * {@link JSONSessionInput}, die aus den {@link AccountingDaten} geladen werden.
 *
 */
@Component
@Scope("singleton")
public class AccountingTransmissionJob implements Runnable {
	
	@Autowired 
	@Qualifier("accountingDAO")
	private AccountingDAO vorgangDAO;
	
    @Autowired 
	@Qualifier("defaultRestTemplate")
	private RestTemplate restTemplate;
    
    @Autowired
    private InSignCentralAPIMapper apiMapper;
	
	@Value("${accounting.url}")
	private String accountingBaseURL;
	
	/**
	 * The path is appended directly to accounting.url, so a trailing slash in the base URL gives a
	 * double slash.
	 */
	private String accountingURLPath = "/usagereport/send";
	
	/**
	 * Maximal Anzahl der JPA-Objekte, die gleichzeitig aus der DB geladen werden
	 * (geht hier um die Anzahl von {@link AccountingDaten}).
	 */
	@Value("${accounting.transmission.limit}")
	private int jpaPageSize;
	
	@Value("${accounting.transmission.user}")
	private String user;
	
	@Value("${accounting.transmission.password}")
	private String password;
	
	@Override
	@Transactional
	public void run() {
		
		/**
		 * Wenn keine URL gesetzt ist,
		 * dann soll das Senden der Accounting-Daten nicht ausgeführt werden.
		 */
		
		if (false == isAccountingTransmissionActivated()) {
			return;
		}
		
		try {
			// The loop ends on an empty block, a failed send or an exception.
			while (true) {
				/**
				 * Vorgänge werden blockweise (max. jpaPageSize) aus der Datenbank geladen.
				 */
				List<AccountingDaten> vorgaenge = getVorgangDAO().getAccountingDaten(jpaPageSize);
				if (vorgaenge.size() == 0) {
					Log.jlog.debug("Keine Accounting-Daten vorhanden, beende Uebertragung.");
					/** Wenn keine Vorgänge in der DB sind,
					 * müssen wir nicht versuchen zu senden.
					 */
					break;
				}
				Log.jlog.debug(vorgaenge.size() + " Vorgänge zur Übertragung vorhanden.");
				
				// getSessionList skips entries whose stored JSON cannot be read, so sessionList
				// can be shorter than vorgaenge. The count the server must echo is the size of
				// sessionList.
				ArrayList<JSONSessionInput> sessionList = getApiMapper().getSessionList(vorgaenge);
				
				MultiValueMap<String, String> headers = createHeaders(user, password);
				boolean sentSuccessfully = send(sessionList, headers, restTemplate);
				if (!sentSuccessfully) {
					break;
				}
				// Reached only after the server has confirmed the block. On a failed send the loop
				// breaks first, so the block stays in the database for the next run.
				vorgangDAO.deleteList(vorgaenge);
			}
		} catch (Exception thrown) {
			// The exception is caught inside run, so it never leaves the @Transactional method as
			// a thrown exception.
			Log.jlog.warn("Transmitting of accounting data threw an exception: ", thrown);
		}
	}

	/**
	 * Versendet die Liste von JSONSessionInput mit dem als Parameter 
	 * eingehenden {@link RestTemplate} mit den als Header-Parametern übergebenen
	 * Paraemtern als HTTPBasicAuth
	 * 
	 * @param sessionList Informationen zu den Sessions, die versendet werden sollen
	 * @param headers Header mit Authentifizierungsinformationen
	 * @param restTemplate Objekt zum Durchführen des HTTP-Calls
	 * @return true, wenn Versenden erfolgreich, sonst false
	 */
	protected boolean send(List<JSONSessionInput> sessionList,
			MultiValueMap<String, String> headers, RestTemplate restTemplate) {
		try {
			// Aufbauen des Requests fuer die REST-Schnittstelle:
			// - URL
			// - Header mit weitergebenen Authorisierungsdaten
			// - Content (Liste der JSONSessionInput)
			String reportURL = accountingBaseURL + accountingURLPath;
			
			HttpEntity<List<JSONSessionInput>> entity = new HttpEntity<List<JSONSessionInput>>(
					sessionList, headers);
			
			ResponseEntity<String> result = null;
			
			result = restTemplate.postForEntity(reportURL, entity, String.class);
			// Only exactly 200 counts as success; any other status, including other 2xx codes,
			// falls through to the error log. The body must be the number of sent entries as
			// decimal text, e.g. 3 sessions require the body "3". A null body throws here and
			// lands in the catch below, so the result is false.
			if (result.getStatusCode().compareTo(HttpStatus.OK) == 0
					&& result.getBody().equals(sessionList.size() + "")) {
				return true; // Vorgänge werden gelöscht
			}
			Log.jlog.error("Error transmitting Accounting data: " + result.getBody());
		} catch (Exception thrown) {
			
			// Server errors (5xx) have their response body logged. All other exceptions, client
			// errors included, are logged with their stack trace.
			if (thrown instanceof HttpServerErrorException) {
				Log.jlog.error("Error transmitting Accounting data: " + 
						((HttpServerErrorException) thrown).getResponseBodyAsString());
			} else {
				Log.jlog.error("Error transmitting Accounting data: ", thrown);
			}
			
		}
		return false;
	}
	

	/**
	 * Erzeugt mit den als Paramter eingehenden BasicAuth-Daten die im Header zu 
	 * übergebenden Informationen. Da die Daten nur Base64-kodiert werden,
	 * ist Basic Auth über https zwingend zu verwenden.
	 * 
	 * @param user Benutzername
	 * @param password Password
	 * @return MultiValueMap gemappt auf HttpHeaders, mit entpsrechenndem
	 * Authorization-Wert aus den Basic Auth Paramtern
	 */
	protected MultiValueMap<String, String> createHeaders(
		    String user, String password) {
		// Basic Auth Daten müssen im Header mit als Base64-kodierter String mit "user:password" 
	    // übergeben werden	 
	    MultiValueMap<String, String> headers = new HttpHeaders();
	    // Credentials are joined as "user:password" and Base64-encoded, e.g. user "a" and password
	    // "b" give "Basic YTpi". getBytes uses the platform default charset, so non-ASCII
	    // characters can encode differently per platform.
	    String authorization = user + ":" + password;
	    
	    // Authorization: Basic base64credentials
	    headers.add(HttpHeaders.AUTHORIZATION, 
	    		"Basic " + new String(Base64.encode(authorization.getBytes())));
	    
	    return headers;
	}

	/**
	 * Nur wenn eine url für das Accounting-System konfiguriert und gesetzt wurde,
	 * wird diese Funktion aktiviert.
	 * 
	 * @return true, wenn accountingBaseURL gesetzt und nicht leer ist
	 */
	public boolean isAccountingTransmissionActivated() {
		
		// A blank or whitespace-only URL disables transmission just like a missing one.
		return accountingBaseURL != null 
			&& false == accountingBaseURL.trim().isEmpty();
	}

	public List<CheckResult> check() {
		ArrayList<CheckResult> ret = new ArrayList<CheckResult>();
		
		if (isAccountingTransmissionActivated() == true) {
			ret.add(new CheckResult(true, "Übermittlung von Accounting-Informationen ist aktiviert."));
		} else {
			// A disabled transmission is reported as a passing check. The check then ends early,
			// without checking the installation ID or doing a test send.
			ret.add(new CheckResult(true, "Übermittlung von Accounting-Informationen ist deaktiviert!"));
			return ret;
		}
		
		/**
		 * InstallationID bestimmt die Zuordnung für das Accounting-Portal, daher 
		 * sollte sie sinnvoll gesetzt werden.
		 */
		String installationID = getApiMapper().getInstallationID();
		if (installationID == null || installationID.trim().length() <= 0) {
			ret.add(new CheckResult(false, "Installations-ID ist nicht gesetzt!"));
		} else {
			ret.add(new CheckResult(true, "Installations-ID ist gesetzt: '" + installationID.trim() + "'"));
		}
		
		/**
		 * Zum Test wird eine Liste mit einem Test-DTO 'JSONSessionInput' an den Server
		 * gesendet.
		 * 
		 * Senden ist erfolgreich, wenn die Anfrage den HTTP-Status OK (200) liefert UND
		 * wir als Antwort '1' (die Anzahl der gesendeten DTOs) erhalten.
		 */
		try {
			// This test entry carries fixed dummy values, and send requires the answer "1" for
			// this single entry. It is never stored, so nothing is deleted afterwards.
			JSONSessionInput restapiinput = new JSONSessionInput();
			restapiinput.setUserid("accounting_systemcheck");
			restapiinput.setInSignVersion("test");
			restapiinput.setInstallationid(installationID);
			restapiinput.setSessionid("none");
			
			boolean sentSuccessFully = send(
					Arrays.asList(restapiinput), 
					createHeaders(user, password), 
					getRestTemplate());
			
			if (sentSuccessFully) {
				ret.add(new CheckResult(true, "Testübermittlung an '" 
						+ accountingBaseURL + accountingURLPath + "' erfolgreich."));
			} else {
				ret.add(new CheckResult(false, "Testübermittlung an '" 
						+ accountingBaseURL + accountingURLPath + "' fehlgeschlagen"));	
			}
					
		} catch (Exception thrown) {
			ret.add(new CheckResult(false, "Testübermittlung an '" 
					+ accountingBaseURL + accountingURLPath + "' fehlgeschlagen: " + thrown.getLocalizedMessage()));
		}
		
		return ret;
	}

	
	/** 
	 * Getter/Setter 
	 */
	
	public AccountingDAO getVorgangDAO() {
		return vorgangDAO;
	}

	public void setVorgangDAO(AccountingDAO vorgangDAO) {
		this.vorgangDAO = vorgangDAO;
	}

	public RestTemplate getRestTemplate() {
		return restTemplate;
	}

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public InSignCentralAPIMapper getApiMapper() {
		return apiMapper;
	}

	public void setApiMapper(InSignCentralAPIMapper apiMapper) {
		this.apiMapper = apiMapper;
	}

	public String getAccountingBaseURL() {
		return accountingBaseURL;
	}

	public void setAccountingBaseURL(String accountingBaseURL) {
		this.accountingBaseURL = accountingBaseURL;
	}

	public String getAccountingURLPath() {
		return accountingURLPath;
	}

	public void setAccountingURLPath(String accountingURLPath) {
		this.accountingURLPath = accountingURLPath;
	}

	public int getJpaPageSize() {
		return jpaPageSize;
	}

	public void setJpaPageSize(int jpaPageSize) {
		this.jpaPageSize = jpaPageSize;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	
}
