/*
 * Builds new Session objects and completes sessions loaded from the database. createSession builds
 * a session from the shared immutable config plus mutable, watermark and engine configs taken from
 * the Spring bean factory, autowires it, and passes it to initSession for the id, mail data,
 * transaction number and user. postLoadSession attaches the configuration beans again, fills in
 * missing display names and page counts, sets null configuration flags to property defaults, and
 * parses the stored GUI properties JSON into a map.
 */
package de.is2.sign.service.model.accessor;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.engine.DocumentParser;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.CLIENTPLATFORM;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.ISignEngineConfig;
import de.is2.sign.service.model.MailSent;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionConfigMutable;
import de.is2.sign.service.model.SessionSemaphore;
import de.is2.sign.service.model.SummaryExtern;
import de.is2.sign.service.model.WaterMarkConfig;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.factory.DocumentFactory;
import de.is2.sign.service.model.factory.ProductFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class InSignSessionFactory {

	@Autowired
	@Qualifier("sessionIDFactory")
	private transient ISessionIDFactory sessionIDFactory;

	@Autowired
	@Qualifier("transaktionsnummerFactory")
	private transient TransaktionsnummerFactory transaktionsnummerFactory;

	@Autowired
	@Qualifier("documentFactory")
	private transient DocumentFactory documentFactory;

	@Autowired
	@Qualifier("productFactory")
	private transient ProductFactory productFactory;

	@Autowired
	@Qualifier("mailDataFactory")
	private transient MailDataFactory mailDataFactory;

	@Autowired
    @Qualifier("sessionConfigImmutable")
	private ISessionConfigImmutable sessionConfigImmutable;

	@Autowired
	private AutowireCapableBeanFactory beanFactory;

	@Autowired
	@Qualifier("documentParser")
	private DocumentParser documentParser;

	/**
	 * These property values are copied into a loaded session's mutable configuration only where
	 * the stored value is null.
	 */
	@Value( "${sign.support.berater.app}" )
	private Boolean appSupport;

	@Value( "${sign.support.berater.applosPerMail}" )
	private Boolean applosSupportSendPerMail;

	@Value( "${sign.support.berater.applosPerSms}" )
	private Boolean applosSupportSendPerSms;

	@Value( "${sign.support.kunde.app}" )
	private Boolean appKundeSupport;

	@Value( "${sign.support.kunde.applosPerMail}" )
	private Boolean applosKundeSupportSendPerMail;

	@Value( "${sign.support.kunde.applosPerSms}" )
	private Boolean applosKundeSupportSendPerSms;

	@Value("${burger.exit}")
	private String burgerExit;

	@Autowired
	private SessionSemaphore sema;

	/**
	 * Ausschließlich zum Erstellen einer neuen Session verwenden.
	 */
	public Session createSession(String sessionid, String user, CLIENTPLATFORM clientType) {
		// The beans are fetched by name and type and passed to the session's constructor before
		// autowireBean injects the session's own dependencies.
		SessionConfigMutable mutableConfig = (SessionConfigMutable) beanFactory.getBean("sessionConfigMutable", SessionConfigMutable.class);
		WaterMarkConfig waterMarkConfig = (WaterMarkConfig) beanFactory.getBean("waterMarkConfig", WaterMarkConfig.class);
		ISignEngineConfig engineConfig = (ISignEngineConfig) beanFactory.getBean("signEngineConfig", ISignEngineConfig.class);

		Session session = new Session(sessionConfigImmutable, mutableConfig, engineConfig);
		beanFactory.autowireBean(session);

		session.getSessionConfigMutable().setWaterMarkConfig(waterMarkConfig);
		// The user name is lowercased and trimmed here, so a null user throws a
		// NullPointerException before any id is assigned.
		initSession(session, sessionid, user.toLowerCase().trim(), clientType);
		return session;
	}

	public void postLoadSession(Session session) {
		// restore properties from factories which were not persisted into the database
		session.setSessionConfigImmutable(sessionConfigImmutable);
		if (session.getSessionConfigMutable() == null) {
			SessionConfigMutable mutableConfig = (SessionConfigMutable) beanFactory.getBean("sessionConfigMutable",
					SessionConfigMutable.class);
			session.setSessionConfigMutable(mutableConfig);
		}

		// add default waterMarkConfig
		if (session.getSessionConfigMutable().getWaterMarkConfig() == null) {
			WaterMarkConfig waterMarkConfig = (WaterMarkConfig) beanFactory.getBean("waterMarkConfig", WaterMarkConfig.class);
			session.getSessionConfigMutable().setWaterMarkConfig(waterMarkConfig);
		}

		// add default signengineconfig
		session.setSignEngineConfig((ISignEngineConfig) beanFactory.getBean("signEngineConfig", ISignEngineConfig.class));


		// cache page num
		for (Document doc : session.getDocumentList()) {
			// fehlende Anzeigenamen mit der Rolle belegen
			Iterator<SignatureConfig> signatureConfigIterator = doc.getSignatureConfigMap().iterator();
			// A blank display name, such as null or only spaces, is replaced by the signature's
			// role.
			while (signatureConfigIterator.hasNext()) {
				SignatureConfig signatureConfig = signatureConfigIterator.next();
				if (StringUtils.isBlank(signatureConfig.getDisplayname())) {
					signatureConfig.setDisplayname(signatureConfig.getRole());
				}
			}

			// -1 marks an unknown page count, and only documents whose upload completed are
			// parsed; the page ratios are stored as a JSON array string written by Jackson.
			if (doc.getNumberOfPages() == -1 && doc.isUploadCopmpleted()) {
				try {
					doc.setNumberOfPages(documentParser.getNumberOfPages(doc));
					float[] pageRatioList = documentParser.getPageRatio(doc);
					doc.setRatios(new ObjectMapper().writeValueAsString(pageRatioList));
				} catch (IOException e) {
					// Parse errors are logged and the load goes on; a document whose count is
					// still -1 is parsed again on the next load.
					Log.jlog.error("Cannot parse Document", e);
				} catch (DocumentStoreException e) {
					Log.jlog.error("Cannot parse Document", e);
				}
			}
		}

		SessionConfigMutable sessionConfigMutable = session.getSessionConfigMutable();
		// Each flag is filled only when null, so a stored false is kept while a missing value
		// takes the property default.
		if( sessionConfigMutable.getAppSupport() == null ) {
			sessionConfigMutable.setAppSupport( appSupport );
		}
		if( sessionConfigMutable.getApplosSupportSendPerMail() == null ) {
			sessionConfigMutable.setApplosSupportSendPerMail( applosSupportSendPerMail );
		}
		if( sessionConfigMutable.getApplosSupportSendPerSms() == null ) {
			sessionConfigMutable.setApplosSupportSendPerSms( applosSupportSendPerSms );
		}
		if( sessionConfigMutable.getApplosKundeSupportSendPerMail() == null ) {
			sessionConfigMutable.setApplosKundeSupportSendPerMail( applosKundeSupportSendPerMail );
		}
		if( sessionConfigMutable.getApplosKundeSupportSendPerSms() == null ) {
			sessionConfigMutable.setApplosKundeSupportSendPerSms( applosKundeSupportSendPerSms );
		}
		if( sessionConfigMutable.getAppKundeSupport() == null ) {
			sessionConfigMutable.setAppKundeSupport( appKundeSupport );
		}
		if( sessionConfigMutable.getBurgerExit() == null ) {
			sessionConfigMutable.setBurgerExit(  burgerExit  );
		}
		session.setSessionConfigMutable( sessionConfigMutable );

		//GUIConfiguration anpassen aus string mapping
		try {
			// The stored GUI properties string is read as a JSON object into a map; any failure is
			// logged, and this call then does not set the map.
			if(session.getSessionConfigMutable() != null && session.getSessionConfigMutable().getGuiProperties() != null) {
				@SuppressWarnings("unchecked")
				HashMap<String,Object> map = new ObjectMapper().readValue(session.getSessionConfigMutable().getGuiProperties(), HashMap.class);
				session.getSessionConfigMutable().setGuiPropertiesMap(map);
			}
		}
		catch(Exception e) {
			Log.jlog.error("Cannot GuiProperties", e);
		}

	}

	/**
	 * A null or blank sessionid, for example "  ", falls back to a generated id; any other value
	 * is used as given, untrimmed.
	 */
	protected void initSession(Session session, String sessionid, String user, CLIENTPLATFORM clientType) {

		if(sessionid != null && !sessionid.trim().isEmpty()) {
			session.setId(sessionid);
		}
		else {
			session.setId(sessionIDFactory.createID());
		}
		session.setMaildata(mailDataFactory.createMailData(sessionConfigImmutable));
		session.setClientType(clientType);

		// Each new session starts with fresh MailSent and SummaryExtern objects and a new
		// transaction number from the factory.
		session.setMailsent(new MailSent());
		session.setSummaryExtern(new SummaryExtern());
		session.setTransaktionsnummer(transaktionsnummerFactory.createTransaktionsnummer());
		// Normalizing again keeps user names lowercased and trimmed for callers other than
		// createSession.
		session.setUser(user.trim().toLowerCase());

	}

	/**
	 * Lets the parser that postLoadSession uses for page counts be replaced.
	 */
	public void setDocumentParser(DocumentParser documentParser) {
		this.documentParser = documentParser;
	}

	public DocumentParser getDocumentParser() {
		return documentParser;
	}

}
