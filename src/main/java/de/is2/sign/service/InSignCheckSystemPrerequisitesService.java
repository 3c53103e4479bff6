/*
 * Spring MVC controller under /admin that reports system health and exports database tooling.
 * systemCheck returns only the catalogue from getChecksList. Each catalogue id has its own
 * /systemcheck/<id> handler that returns a JSONSingleSystemCheckResult. systemCheckAuto finds
 * those handlers by reflection on their RequestMapping values, runs them and folds their statuses
 * into a plain-text report. The checks cover the manifest version, default passwords, Hibernate
 * schema validation, AES key length, accounting, certificate loading and validation, test mail and
 * SMS sends, connector MBean attributes and the pairing code prefix length; the remaining
 * endpoints create the database and export DDL or migration scripts.
 */
package de.is2.sign.service;

import de.is2.Version;
import de.is2.sign.accounting.AccountingTransmissionJob;
import de.is2.sign.dbmigration.DatabaseMigration;
import de.is2.sign.dbmigration.VersionedResource;
import de.is2.sign.engine.KeyData;
import de.is2.sign.engine.bipro.SignEngineBIPRO262;
import de.is2.sign.engine.bipro.SignMetaDataEncryptorBIPRO262;
import de.is2.sign.mail.MailingEngine;
import de.is2.sign.service.rest.json.CheckResult;
import de.is2.sign.service.rest.json.CheckStatus;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONSingleSystemCheckResult;
import de.is2.sign.service.rest.json.JSONSystemCheckItemInfo;
import de.is2.sign.service.rest.json.JSONSystemChecksResult;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.utils.CertificateValidator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.ReflectionException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.AgressiveSchemaValidator;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every mapped handler needs ROLE_INSIGN_ADMIN. Only systemcheckauto also admits
 * ROLE_INSIGN_SYSCHECK. validateMailServer, validateSmsSender, validateDatabase and
 * createDDLScript are public but have no mapping of their own.
 */
@Controller
@RequestMapping(value = "/admin")
public class InSignCheckSystemPrerequisitesService {
	/**
	 * Reference string of non-ASCII letters. getChecksList hands it out as the param of the
	 * uriencoding check, and systemcheckURIEncoding compares the val parameter it receives against
	 * it.
	 */
	private static final String UMLAUTE = "ÄäÖöÜüß";
	@PersistenceContext
	private EntityManager em;

	@Autowired
	private Environment environment;
	@Autowired
	@Qualifier("accountingTransmissionJob")
	private AccountingTransmissionJob accountingTransmissionJob;
	/**
	 * signEngine is used only to load the PDF signing key data, and encryptor only to load the
	 * biometric certificate.
	 */
	@Autowired
	@Qualifier("signEngineBIPRO262")
	private SignEngineBIPRO262 signEngine;
	@Autowired
	@Qualifier("signMetaDataEncryptorBIPRO262")
	private SignMetaDataEncryptorBIPRO262 encryptor;
	@Autowired
	@Qualifier("mailingEngine")
	private MailingEngine mailingEngine;
	@Autowired
	@Qualifier("smsSender")
	private ISMSSender smsSender;
	@Autowired
	@Qualifier("certificateValidator")
	private CertificateValidator certificateValidator;

	/**
	 * Recipient and on/off switch for the email check. When sendTestEmail is false, no mail is
	 * sent and the check reports OK.
	 */
	@Value("${systemcheck.testemailrecipient}")
	private String testEmailRecipient;

	@Value("${systemcheck.sendtestemail}")
	private boolean sendTestEmail;

	/**
	 * Recipient and on/off switch for the SMS check. It behaves like the email pair: when
	 * disabled, the check reports OK without sending.
	 */
	@Value("${systemcheck.testsmsrecipient}")
	private String testSmsRecipient;

	@Value("${systemcheck.sendtestsms}")
	private boolean sendTestSms;

	/**
	 * Supplies the Hibernate configuration for schema validation and DDL export, creates the
	 * database, and lists the migration scripts for the zip export.
	 */
	@Autowired
	@Qualifier("databaseMigration")
	DatabaseMigration migrator;

	/**
	 * The three configured passwords are compared by exact string equality with the default*
	 * fields below. A match means that user still has its default value.
	 */
	@Value("${admin.password}")
	private String adminPass;

	@Value("${logreader.password}")
	private String logreaderPass;

	@Value("${controller.password}")
	private String controllerPass;

	private String defaultAdminPass = "f81572f2384c16e886919604c98b16010099bf60a10862d397b893d1d7590332";
	private String defaultLogreaderPass = "6e9acab19bb99677f3013d0cd3fc805e495b647a0d3b389143dd19070d655ae5";
	private String defaultControllerPass = "f0435ff2fc55256a7cb6efb69ccf851f77d460a459a9b00e0ab7bd4001a01f02";

	/**
	 * systemcheckPairingCodePrefix accepts this value only when it is exactly two characters long.
	 */
	@Value("${pairingcode.prefix}")
	private String pairingCodePrefix;

	@DocumentedType("Zeigt Informationen zum Systemzustand an")
	@RequestMapping(value = "/systemcheck", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSystemChecksResult systemCheck(final HttpServletRequest request, final ModelMap model)
			throws Exception {

		// Runs none of the checks. It only lists display name, id and param for each one, so the
		// caller can request /systemcheck/<id> itself.
		JSONSystemChecksResult ret = new JSONSystemChecksResult();
		List<SystemCheckItem> checks = getChecksList();

		for (SystemCheckItem check : checks) {
			JSONSystemCheckItemInfo info = new JSONSystemCheckItemInfo();
			info.setDisplayName(check.getDisplayName());
			info.setId(check.getId());
			info.setParam(check.getParam());
			ret.getCheckitems().add(info);
		}
		ret.setMessage("OK");
		ret.setError(0);
		return ret;
	}

	/**
	 * The list order sets the order of the catalogue and of the lines in the auto report. Each id
	 * must equal the suffix of a /systemcheck/<id> mapping in this class; otherwise
	 * systemCheckAuto matches no handler and skips that check without any output.
	 */
	private List<SystemCheckItem> getChecksList() {
		List<SystemCheckItem> checks = new ArrayList<SystemCheckItem>();

		checks.add(new SystemCheckItem("Version", "version", ""));
		checks.add(new SystemCheckItem("Passwords", "passwords", ""));
		checks.add(new SystemCheckItem("Datenbank", "database", ""));
		checks.add(new SystemCheckItem("JCE patch", "jcepatch", ""));
		checks.add(new SystemCheckItem("Accounting", "accounting", ""));
		checks.add(new SystemCheckItem("PDF Signing Zertifikat", "signcert", ""));
		checks.add(new SystemCheckItem("Biometrischer Public-Key", "biokey", ""));
		checks.add(new SystemCheckItem("Mail Server", "email", ""));
		checks.add(new SystemCheckItem("SMS-Versand", "sms", ""));
		checks.add(new SystemCheckItem("Server URI Encoding", "uriencoding", UMLAUTE));
		checks.add(new SystemCheckItem("Server compression", "compression", ""));
		checks.add(new SystemCheckItem("Pairing-Code-Präfix", "pairingcodeprefix", ""));
		
		return checks;
	}

	@DocumentedType(value = "Systemzustand Check für Automatische Überwachung ohne Ajax. " +
			"Liefert HTTP 500 bei Fehlern sowie eine Fehlerbeschreibung im Body, ansonsten HTTP 200 und "
			+ "'OK' im Body.", publicapi = true)
	@RequestMapping(value = "/systemcheckauto", method = { RequestMethod.POST, RequestMethod.GET }, 
			produces = MediaType.TEXT_PLAIN_VALUE + ";charset=UTF-8")
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK" })
	public String systemCheckAuto(final HttpServletRequest request, final ModelMap model,
	        final HttpServletResponse response) throws Exception {

		// ret collects one line per WARN or FAIL result. gesamt only moves upward, from OK to WARN
		// to FAIL, and never back down.
		String ret = "";
		JSONSingleSystemCheckResult result = null;
		Method method;

		CheckStatus gesamt = CheckStatus.OK;

		List<SystemCheckItem> checks = getChecksList();
		for (SystemCheckItem check : checks) {
			// For every catalogue entry, all declared methods are scanned and the one whose
			// RequestMapping values include "/systemcheck/" plus the id is invoked. Methods
			// without a RequestMapping are ignored.
			for (Method meth : this.getClass().getDeclaredMethods()) {
				RequestMapping mapping = meth.getAnnotation(RequestMapping.class);
				if (mapping == null)
					continue;
				if (Arrays.asList(mapping.value()).contains("/systemcheck/" + check.getId())) {
					method = meth;
					Log.jlog.debug("calling " + method.getName());
					// Arguments are chosen by parameter count alone. Two parameters get the
					// request and null; for uriencoding that null is val, so only the connector
					// check runs. One parameter gets the request, and zero gets nothing. A handler
					// whose parameters do not fit this shape makes invoke throw, which aborts the
					// whole report.
					if (method.getGenericParameterTypes().length > 1)
						result = (JSONSingleSystemCheckResult) method.invoke(this, request, null);
					else if (method.getGenericParameterTypes().length > 0)
						result = (JSONSingleSystemCheckResult) method.invoke(this, request);
					else
						result = (JSONSingleSystemCheckResult) method.invoke(this);

					// A FAIL result forces the overall status to FAIL and appends "Systemcheck
					// <name> failed: <message>", adding a newline separator after the first line.
					if (result.getStatus().equals(CheckStatus.FAIL)) {
						gesamt = CheckStatus.FAIL;
						if (ret.length() > 0)
							ret += "\n";
						ret += "Systemcheck " + check.getDisplayName() + " failed: " + result.getMessage();
					}
					// A WARN result raises the overall status only from OK, so an earlier FAIL
					// stays. For example, results WARN, FAIL, WARN give gesamt FAIL and three
					// report lines.
					if (result.getStatus().equals(CheckStatus.WARN)) {
						if (gesamt.equals(CheckStatus.OK))
							gesamt = CheckStatus.WARN;
						if (ret.length() > 0)
							ret += "\n";
						ret += "Systemcheck " + check.getDisplayName() + " warning: " + result.getMessage();
					}
				}
			}
		}

		// The first line is OK, WARNINGS or FAILED, followed by the collected messages. Only
		// FAILED sets HTTP 500; warnings still answer 200.
		if (gesamt.equals(CheckStatus.OK)) {
			return "OK\n" + ret;
		}
		if (gesamt.equals(CheckStatus.WARN)) {
			return "WARNINGS\n" + ret;
		}

		if (gesamt.equals(CheckStatus.FAIL)) {
			response.setStatus(500);
			return "FAILED\n" + ret;
		}

		return ret.trim().length() == 0 ? "OK" : ret;
	}

	@DocumentedType("Systemprüfung für Datenbankanbindung")
	@RequestMapping(value = "/systemcheck/database", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSingleSystemCheckResult systemCheckDatabase() throws Exception {

		return validateDatabase();
	}

	@DocumentedType(value = "Systemprüfung für Version", publicapi = true)
	@RequestMapping(value = "/systemcheck/version", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSingleSystemCheckResult systemCheckVersion() throws Exception {

		// Reads Specification-Version from the manifest of the package that holds Version. It is
		// null when the classes are not loaded from a jar that has such a manifest entry. The
		// fallback text still reports OK.
		String specVersion = Version.class.getPackage().getSpecificationVersion();
		if (specVersion == null) {
			specVersion = "Unbekannt (Entwicklungsstand?)";
		}
		return new JSONSingleSystemCheckResult(specVersion, null, CheckStatus.OK);
	}

	@DocumentedType(value = "Systemprüfung für Passwörter", publicapi = true)
	@RequestMapping(value = "/systemcheck/passwords", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSingleSystemCheckResult systemCheckPasswords() throws Exception {

		// Collects the users whose configured value equals the default. For example, admin and
		// controller still on defaults gives "Admin, Controller" and a FAIL status; an empty list
		// means OK.
		ArrayList<String> userWithDefaultPass = new ArrayList<String>();
		if (adminPass.equals(defaultAdminPass))
			userWithDefaultPass.add("Admin");
		if (logreaderPass.equals(defaultLogreaderPass))
			userWithDefaultPass.add("Logreader");
		if (controllerPass.equals(defaultControllerPass))
			userWithDefaultPass.add("Controller");

		if (userWithDefaultPass.size() > 0) {
			String msg = "";
			for (String user : userWithDefaultPass) {
				msg += (msg.length() > 0) ? ", " : "";
				msg += user;
			}
			return new JSONSingleSystemCheckResult("Die Passwörter der folgenden User enthalten noch die Defaultwerte: " + msg, null, CheckStatus.FAIL);
		}
		return new JSONSingleSystemCheckResult("Alle Passwörter wurden bereits konfiguriert", null, CheckStatus.OK);
	}

	@DocumentedType("Systemprüfung für Email Versand")
	@RequestMapping(value = "/systemcheck/email", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSingleSystemCheckResult systemCheckEmail(final HttpServletRequest request) throws Exception {
		// When test email is disabled the result is OK, so the auto report does not fail just
		// because the email check is switched off.
		if (isSendTestEmail())
			return validateMailServer(request);
		else
			return new JSONSingleSystemCheckResult("Test-Email ist deaktiviert", null, CheckStatus.OK);
	}

	@DocumentedType("Systemprüfung für SMS Versand")
	@RequestMapping(value = "/systemcheck/sms", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSingleSystemCheckResult systemCheckSms(final HttpServletRequest request) throws Exception {
		if (isSendTestSms())
			return validateSmsSender(request);
		else
			return new JSONSingleSystemCheckResult("Test-SMS ist deaktiviert", null, CheckStatus.OK);
	}

	@DocumentedType("Systemprüfung für JCE Patch")
	@RequestMapping(value = "/systemcheck/jcepatch", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSingleSystemCheckResult systemCheckJCEPatch() {
		try {
			// The limited JCE policy caps AES at 128 bits. Any larger maximum, including
			// Integer.MAX_VALUE for the unlimited policy, counts as OK.
			int maxKeyLen = javax.crypto.Cipher.getMaxAllowedKeyLength("AES");

			if (maxKeyLen > 128) {
				return new JSONSingleSystemCheckResult("Erlaubte AES Schlüssellänge ist " + maxKeyLen + " Bits. "
				        + "VM JCE Patch ist offensichtlich installiert.", null, CheckStatus.OK);
			} else {
				return new JSONSingleSystemCheckResult(
				        "Erlaubte AES Schlüssellänge ist "
				                + maxKeyLen
				                + " Bits. VM JCE Patch nicht installiert. <a "
				                + "href='http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html'>Info Link</a>",
				        null, CheckStatus.FAIL);
			}
		} catch (NoSuchAlgorithmException thrown) {
			// The JCE provides no AES cipher, so the check fails and carries the exception.
			return new JSONSingleSystemCheckResult("Prüfung fehlgeschlagen. AES Cipher nicht gefunden!", thrown,
			        CheckStatus.FAIL);
		}
	}

	@DocumentedType("Systemprüfung für Accounting")
	@RequestMapping(value = "/systemcheck/accounting", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSingleSystemCheckResult systemCheckAccounting() {

		// A single accounting result is returned directly instead of being wrapped. Two or more
		// become sub-checks under a parent built with OK, and zero results give that parent with
		// no sub-checks. systemCheckAuto reads only getStatus of the returned object.
		List<CheckResult> results = accountingTransmissionJob.check();
		JSONSingleSystemCheckResult ret = new JSONSingleSystemCheckResult(null, null, CheckStatus.OK);

		if (results.size() == 1) {
			if (ret.getStatus().equals(CheckStatus.OK)) {
			}
			return new JSONSingleSystemCheckResult(results.get(0));
		}

		for (CheckResult result : results) {
			ret.getSubChecks().add(new JSONSingleSystemCheckResult(result));
		}

		if (ret.getStatus().equals(CheckStatus.OK)) {
		}
		return ret;
	}

	@DocumentedType("Systemprüfung für Signatur-Zertifikat")
	@RequestMapping(value = "/systemcheck/signcert", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSingleSystemCheckResult systemSignCert() {
		// If loading throws, the method returns at once with a failure, so certificate validation
		// never runs without key data. Otherwise the parent gets two sub-checks: the load message
		// and the chain validation result.
		JSONSingleSystemCheckResult ret =  new JSONSingleSystemCheckResult(null, null, true);
		KeyData cert = null;
		try {			
			cert = signEngine.loadSignCert();
			ret.getSubChecks().add(new JSONSingleSystemCheckResult("Zertifikat aus Keystore erfolgreich geladen.", null, true));
		} catch (Exception thrown) {
			return new JSONSingleSystemCheckResult("Laden des Zertifaktes aus Keystore fehlgeschlagen!", thrown, false);
		}
		Certificate[] certificates = cert.getChain();
		JSONSingleSystemCheckResult certValidationResult = validateCertificate(Arrays.asList(certificates));
		ret.getSubChecks().add(certValidationResult);
		return ret;
	}

	@DocumentedType("Systemprüfung für Biometrie Schlüssel")
	@RequestMapping(value = "/systemcheck/biokey", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSingleSystemCheckResult systemcheckBioKey() {
		JSONSingleSystemCheckResult ret =  new JSONSingleSystemCheckResult(null, null, true);
		Certificate cert = null;
		try {			
			// Same pattern as the signing certificate, but the biometric key is a single
			// certificate that is passed on as a one-element list.
			cert = encryptor.loadKey();
			ret.getSubChecks().add(new JSONSingleSystemCheckResult("Schlüssel aus Keystore erfolgreich geladen.", null, true));
		} catch (Exception thrown) {
			return new JSONSingleSystemCheckResult("Laden des Zertifaktes aus Keystore fehlgeschlagen!", thrown, false);
		}
		JSONSingleSystemCheckResult certValidationResult = validateCertificate(Arrays.asList(cert));
		ret.getSubChecks().add(certValidationResult);
		return ret;
	}

	// validator result: 0 = self-signed, 1 = valid chain, -2 = chain not valid, anything else = unknown
	private JSONSingleSystemCheckResult validateCertificate(List<Certificate> certificates) {
		int validationResult = getCertificateValidator().validate(certificates);
		// Defaults cover every validator code other than 0 and 1. Both -2 and unknown codes give
		// WARN and differ only in the message, so certificate validation never yields FAIL.
		String certValidationMessage = "Die Gültigkeit des Zertifikats konnte nicht bestätigt werden.";
		CheckStatus certValidationStatus = CheckStatus.WARN;
		if (validationResult == 0) {
			certValidationMessage = "Zertifikatsprüfung erfolgreich. Das Zertifikat ist self-signed.";
			certValidationStatus = CheckStatus.OK;
		} else if (validationResult == 1) {
			certValidationMessage = "Zertifikatsprüfung erfolgreich. Die Zertifikatskette ist gültig.";
			certValidationStatus = CheckStatus.OK;
		} else if (validationResult == -2) {
			certValidationMessage = "Die Gültigkeit der Zertifikatskette konnte nicht bestätigt werden.";
		}
		return new JSONSingleSystemCheckResult(certValidationMessage, null, certValidationStatus);
	}
	
	@DocumentedType("Systemprüfung für URI Encoding")
	@RequestMapping(value = "/systemcheck/uriencoding", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSingleSystemCheckResult systemcheckURIEncoding(final HttpServletRequest request,
	        @RequestParam(value = "val", required = false) String umlaute) {
		// Runs two stages. First, a non-blank val that differs from UMLAUTE fails, because the
		// container decoded the query string with another charset; the received value is
		// HTML-escaped because the message itself carries markup. A blank or missing val skips
		// this stage. Second, every HTTP/1.1 connector must report UTF-8. Any exception counts as
		// a failure.
		JSONSingleSystemCheckResult ret = new JSONSingleSystemCheckResult(null, null, true);
		try {
			if (StringUtils.isNotBlank(umlaute) && !umlaute.equals(UMLAUTE))
				return new JSONSingleSystemCheckResult("URI-Encoding Prüfung fehlgeschlagen!<br/> Erwartet: " + UMLAUTE + ", erhalten: " + StringEscapeUtils.escapeHtml4(umlaute), null, false);

            final String result = checkURIEncoding();
            if (!result.equalsIgnoreCase("OK"))
            	return new JSONSingleSystemCheckResult("URI-Encoding Prüfung fehlgeschlagen!<br/>" + result, null, false);
        } catch (Exception e) {
        	return new JSONSingleSystemCheckResult("URI-Encoding Prüfung fehlgeschlagen!<br/>", e, false);
        }
		// Reached only when both stages passed; the message then reports UTF-8.
		if (ret.getStatus().equals(CheckStatus.OK))
			ret.setMessage("UTF-8");
		return ret;
	}

	@DocumentedType("Systemprüfung für http Compression")
	@RequestMapping(value = "/systemcheck/compression", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSingleSystemCheckResult systemcheckCompression(final HttpServletRequest request) {
		// A non-OK report from connector inspection is only a WARN. An exception, such as a
		// connector lacking one of the queried attributes, is a FAIL.
		JSONSingleSystemCheckResult ret = new JSONSingleSystemCheckResult(null, null, true);
		try {
            final String result = checkCompressAbleMimeTypes();
            if (!result.equalsIgnoreCase("OK"))
            	return new JSONSingleSystemCheckResult("Warnung!<br/>" + result, null, CheckStatus.WARN);
        } catch (Exception e) {
        	return new JSONSingleSystemCheckResult("Prüfung fehlgeschlagen!<br/>", e, CheckStatus.FAIL);
        }
		ret.setMessage("Compression ist an");
		return ret;
	}
	
	@DocumentedType("Systemprüfung für http Compression")
	@RequestMapping(value = "/systemcheck/pairingcodeprefix", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONSingleSystemCheckResult systemcheckPairingCodePrefix(final HttpServletRequest request) {
		// The length must be exactly two. "AB" passes, while "A" or "ABC" fails.
		if (pairingCodePrefix.length() == 2)
			return new JSONSingleSystemCheckResult("Präfix ist zweistellig.", null, CheckStatus.OK);
		return new JSONSingleSystemCheckResult("Präfix ist nicht zweistellig!", null, CheckStatus.FAIL);
	}
	
	/**
	 * Sends a real email to the configured recipient. Subject and body name the local host and
	 * context path plus the remote host and its resolved address. A resolution or send error is
	 * caught and reported as "Fehlgeschlagen" with the exception. Protocol, host and port are
	 * appended only after a successful send.
	 */
	public JSONSingleSystemCheckResult validateMailServer(final HttpServletRequest request) {
		String configInfo = "";
		JavaMailSenderImpl mailSender = mailingEngine.getMailSender();
		try {
			mailingEngine.sendmail(null, getTestEmailRecipient(), null,
					null,
					"inSign system health check - test email from " + request.getLocalName()
					+ request.getContextPath(),
					"this is a test email from inSign running at "
							+ request.getLocalName() + ":" + request.getContextPath()
							+ ".\n the request was issued from "
							+ request.getRemoteHost() + " ("
							+ InetAddress.getByName(request.getRemoteHost()) + ").", null);
			if (mailSender instanceof JavaMailSenderImpl) { 
				final JavaMailSenderImpl sender = (JavaMailSenderImpl) mailSender;
				configInfo += "via " + sender.getProtocol() + "://" + sender.getHost() + ":" + sender.getPort();
			}			
		} catch (Exception thrown) {
			return new JSONSingleSystemCheckResult("Fehlgeschlagen", thrown, false);
		}			
		return new JSONSingleSystemCheckResult("Test-Email erfolgreich versendet via " + mailSender.getClass().getSimpleName() 
				+ " an " + getTestEmailRecipient() + " (Property systemcheck.testemailrecipient) " + configInfo, null, true); 
	}

	/**
	 * Sends one real SMS to the configured recipient. Any exception from the sender becomes a
	 * failure result instead of propagating.
	 */
	public JSONSingleSystemCheckResult validateSmsSender(final HttpServletRequest request) {
		String recipient = getTestSmsRecipient();
		try {			
			String body = "inSign health check - test sms from " + request.getLocalName() + request.getContextPath();
			getSmsSender().sendSMS(body, recipient);
		} catch (Exception thrown) {
			return new JSONSingleSystemCheckResult("Fehlgeschlagen", thrown, false);
		}
		return new JSONSingleSystemCheckResult("Test-SMS erfolgreich versendet an "
				+ recipient + " (Property systemcheck.testsmsrecipient)", null, true); 
	}

	@DocumentedType("Erzeugt die Datenbank neu")
	@RequestMapping(value = "/createdb", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public JSONBasicResult createdb(final HttpServletRequest request, final ModelMap model) throws Exception {
		// Delegates entirely to the migrator and returns its result unchanged.
		return migrator.createDatabase();
	}

	@DocumentedType("DDL Script exportieren")
	@RequestMapping(value = "/insign-ddl.sql", method = { RequestMethod.POST, RequestMethod.GET })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public String exportddlscript(final HttpServletRequest request, final ModelMap model) throws Exception {
		// Returns the DDL text, or on error the exception message, as the response body.
		return createDDLScript();
	}

	@DocumentedType("Migrationsskripte exportieren")
	@RequestMapping(value = "/migrationscripts", method = { RequestMethod.POST, RequestMethod.GET }, 
	        produces = { "application/zip" })
	@ResponseBody
	@Secured({ "ROLE_INSIGN_ADMIN" })
	public void exportMigrationScripts(final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {

		// Each migration script becomes its own zip entry, streamed straight into the response in
		// the order of getMigrationScriptListSorted. The same bytes also go into an in-memory
		// buffer, each preceded by a header line naming the script, and that buffer becomes the
		// final merged.sql entry. Two scripts with the same filename make putNextEntry throw a
		// ZipException for the duplicate entry.
		response.setHeader("Content-Type", "application/zip");

		ByteArrayOutputStream mergebuf = new ByteArrayOutputStream();
		OutputStream merged = new BufferedOutputStream(mergebuf);

		ZipOutputStream zipFile = new ZipOutputStream(response.getOutputStream());
		byte[] buffer = new byte[1024];

		for (VersionedResource res : migrator.getMigrationScriptListSorted()) {

			String filename = res.getResource().getFilename();
			zipFile.putNextEntry(new ZipEntry(filename));

			InputStream in = res.getResource().getInputStream();

			// The header line uses the platform default charset for getBytes, while script bytes
			// are copied unchanged.
			merged.write(("\n\n\n\n\n# ************************ " + filename + " ***********************************\n\n")
					.getBytes());

			int len;
			while ((len = in.read(buffer)) > 0) {
				zipFile.write(buffer, 0, len);
				merged.write(buffer, 0, len);
			}
			in.close();
			zipFile.closeEntry();

		}

		// Closing flushes the BufferedOutputStream into mergebuf. Without it, bytes still held in
		// the buffer would be missing from merged.sql.
		merged.close();

		zipFile.putNextEntry(new ZipEntry("merged.sql"));
		ByteArrayInputStream bis = new ByteArrayInputStream(mergebuf.toByteArray());

		int len;
		while ((len = bis.read(buffer)) > 0) {
			zipFile.write(buffer, 0, len);
		}

		zipFile.closeEntry();
		zipFile.close();
	}

	public JSONSingleSystemCheckResult validateDatabase() {

		// Builds an HTML list of connection details before validating. With the jndi profile
		// active it shows the datasource name; otherwise it shows the JDBC URL and username. The
		// list appears only in the success message.
		String configInfo = "<ul>";

		Configuration cfg;
		try {
			cfg = migrator.createHibernateConfiguration();

			if (environment.acceptsProfiles(new String[] { "jndi" })) {
				configInfo += "<li>datasource:" + cfg.getProperty("hibernate.connection.datasource") + "</li>";
			} else {
				configInfo += "<li>url:" + cfg.getProperty("hibernate.connection.url") + "</li>";
				configInfo += "<li>user:" + cfg.getProperty("hibernate.connection.username") + "</li>";
			}
			configInfo += "</ul>";
			// AgressiveSchemaValidator compares the mapped entities with the live database schema.
			// Any exception, from building the configuration or from validation, is logged and
			// reported as a failed check.
			AgressiveSchemaValidator v = new AgressiveSchemaValidator(cfg);

			v.validate();

		} catch (Exception thrown) {
			Log.jlog.error("Schema validation failed", thrown);
			return new JSONSingleSystemCheckResult("Schema Validierung fehlgeschlagen", thrown, false);
		}

		return new JSONSingleSystemCheckResult("Datenbankschema erfolgreich validiert:<br/>" + configInfo, null, true);
	}

	public String createDDLScript() {

		try {
			Configuration cfg = migrator.createHibernateConfiguration();
			File tempFile = File.createTempFile("insign-ddl", ".sql");

			// Statements are terminated with ";" and left unformatted. create(true, false) writes
			// the create script without executing it against the database; the script goes to the
			// temp file set as output file.
			SchemaExport export = new SchemaExport(cfg).setDelimiter(";").setFormat(false);
			export.setOutputFile(tempFile.getCanonicalPath());

			export.create(true, false);

			// Reads the file with the platform default charset and deletes it before returning the
			// text.
			String readFileToString = FileUtils.readFileToString(tempFile);
			tempFile.delete();

			return readFileToString;

		} catch (Exception thrown) {
			// Errors are not thrown. The exception message becomes the return value, so the DDL
			// endpoint answers with that text.
			return thrown.getLocalizedMessage();
		}
	}

	protected String checkURIEncoding() throws MalformedObjectNameException, NullPointerException,
            AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
        String ret = "";
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        // Queries the platform MBean server for Connector MBeans in any domain whose protocol
        // attribute matches "HTTP/1.1". Connectors reporting any other protocol value are not
        // examined, and finding none yields "OK".
        final Set<ObjectName> objs = mbs.queryNames(new ObjectName("*:type=Connector,*"),
                Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
        for (final Iterator<ObjectName> i = objs.iterator(); i.hasNext();) {
            final ObjectName obj = i.next();
            final Object URIEncoding = mbs.getAttribute(obj, "URIEncoding");
            // A missing URIEncoding, or any value other than UTF-8 ignoring case and surrounding
            // spaces, adds one line naming the connector port.
            if (null == URIEncoding || false == URIEncoding.toString().trim().equalsIgnoreCase("UTF-8")) {
                ret += "URI-Encoding ist nicht auf UTF-8 eingestellt für Connector auf Port " + obj.getKeyProperty("port") + "</br>";
            }

        }
        return ret.length() == 0 ? "OK" : ret;
    }

	/**
	 * The entries are split on commas and trimmed before use, so the spaces after some commas do
	 * not matter.
	 */
	private static final String compressableMimeTypeSollwert = 
			 "text/html,text/xml,text/css, text/plain, text/javascript, application/x-javascript, application/javascript, application/json, application/properties";
	
	/**
	 * For each HTTP/1.1 connector, compression must be "on" (ignoring case), and every reference
	 * type must appear as a substring of compressableMimeType. A missing attribute throws
	 * AttributeNotFoundException to the caller. For example, compression "off" with a blank type
	 * list adds two lines for that port, because the blank list skips the per-type checks.
	 */
	protected String checkCompressAbleMimeTypes() throws MalformedObjectNameException, NullPointerException,
            AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
        String ret = "";
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        final Set<ObjectName> objs = mbs.queryNames(new ObjectName("*:type=Connector,*"),
                Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
        for (final Iterator<ObjectName> i = objs.iterator(); i.hasNext();) {
        	final ObjectName obj = i.next();
            final Object compressableMimeTypes = mbs.getAttribute(obj, "compressableMimeType");
            final Object compression = mbs.getAttribute(obj, "compression");

            if (null == compression || false == compression.toString().trim().equalsIgnoreCase("on")) {
                ret += "'compression' ist nicht auf 'on' eingestellt für Connector auf Port " + obj.getKeyProperty("port") + "</br>";
            }
            if (null == compressableMimeTypes || compressableMimeTypes.toString().trim().length() == 0) {
            	ret += "'compressableMimeType' nicht gesetzt für Connector auf Port " + obj.getKeyProperty("port") + "</br>";
            	continue;
            }
            for (String compressAbleType : compressableMimeTypeSollwert.split(",")) {
            	// This is a substring test, so a configured "application/json-patch" also
            	// satisfies the reference entry "application/json".
            	if (!compressableMimeTypes.toString().contains(compressAbleType.trim()))
                    ret += "'compressableMimeType' enthält nicht '" + compressAbleType.trim() + "' für Connector auf Port " + obj.getKeyProperty("port") + "</br>";
            }
        }
        return ret.length() == 0 ? "OK" : ret;
    }
	
	public void setEncryptor(SignMetaDataEncryptorBIPRO262 encryptor) {
		this.encryptor = encryptor;
	}

	public SignMetaDataEncryptorBIPRO262 getEncryptor() {
		return encryptor;
	}

	public void setMailingEngine(MailingEngine mailingEngine) {
		this.mailingEngine = mailingEngine;
	}

	public MailingEngine getMailingEngine() {
		return mailingEngine;
	}

	public void setSmsSender(ISMSSender smsSender) {
		this.smsSender = smsSender;
	}

	/**
	 * validateSmsSender reaches the sender through this getter, so a sender set via setSmsSender
	 * is used on the next check.
	 */
	public ISMSSender getSmsSender() {
		return smsSender;
	}

	public void setCertificateValidator(CertificateValidator certificateValidator) {
		this.certificateValidator = certificateValidator;
	}

	/**
	 * validateCertificate reads the validator through this getter, so a replacement set here
	 * applies to both certificate checks.
	 */
	public CertificateValidator getCertificateValidator() {
		return certificateValidator;
	}

	public void setTestEmailRecipient(String testEmailRecipient) {
		this.testEmailRecipient = testEmailRecipient;
	}

	/**
	 * validateMailServer reads the recipient twice, once for sending and once for the success
	 * message, so both use the current value.
	 */
	public String getTestEmailRecipient() {
		return testEmailRecipient;
	}

	public void setSendTestEmail(boolean sendTestEmail) {
		this.sendTestEmail = sendTestEmail;
	}

	/**
	 * systemCheckEmail reads this flag on each call, so setSendTestEmail takes effect on the next
	 * check without a restart.
	 */
	public boolean isSendTestEmail() {
		return sendTestEmail;
	}

	public void setTestSmsRecipient(String testSmsRecipient) {
		this.testSmsRecipient = testSmsRecipient;
	}

	public String getTestSmsRecipient() {
		return testSmsRecipient;
	}

	public void setSendTestSms(boolean sendTestSms) {
		this.sendTestSms = sendTestSms;
	}

	/**
	 * systemCheckSms reads this flag on each call, so setSendTestSms takes effect on the next
	 * check.
	 */
	public boolean isSendTestSms() {
		return sendTestSms;
	}
}
