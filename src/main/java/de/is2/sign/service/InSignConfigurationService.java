/*
 * Spring MVC controller under /configure that sets up signing sessions and then manages their
 * documents and life cycle. The session call validates a JSONConfigureSession, creates a Session
 * and fills its configuration while holding the per-session semaphore, then creates the configured
 * Document, SignatureConfig and SignatureData entries outside that lock. All upload endpoints end
 * in upload(), which picks uploadDokument for PDFs and images or uploadArchive for archives; both
 * finish through saveSessionIfNeeded. The closing endpoints set a process step, unpair temporary
 * mobiles, persist the session when load balancing is active, and redirect to a callback URL.
 * Exceptions from any handler go to the base service's handler.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.Version;
import de.is2.messages.IS2MessageSource;
import de.is2.sign.configuration.AppConfiguration;
import de.is2.sign.configuration.ConfigurationElement;
import de.is2.sign.controller.ServerSideCallback;
import de.is2.sign.engine.ArchiveUnpacker;
import de.is2.sign.engine.DocumentParser;
import de.is2.sign.engine.FormFieldsAutoConfigure;
import de.is2.sign.engine.IDocumentCreator;
import de.is2.sign.engine.bipro.BiPROAutoConfigure;
import de.is2.sign.engine.bipro.ReadWriteAbility;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.security.AccessException;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.DocumentType;
import de.is2.sign.service.model.InitialSessionConfiguration;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionConfigMutable;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.service.model.User;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.model.accessor.SessionNotFoundException;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.exceptions.SignatureReadException;
import de.is2.sign.service.rest.ServerSideCallBackEventIDs;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONChangeOwner;
import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureDocumentsResult;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONConfigureSignature;
import de.is2.sign.service.rest.json.JSONGUIPorpertiesList;
import de.is2.sign.service.rest.json.JSONGuiPropertiesResult;
import de.is2.sign.service.rest.json.JSONResult;
import de.is2.sign.service.rest.json.JSONUploadResult;
import de.is2.sign.service.rest.validation.EmailListValidator;
import de.is2.sign.util.BalancingCookieHelper;
import de.is2.sign.util.IOUtil;
import de.is2.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Transient;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@RequestMapping(value = "/configure")
public class InSignConfigurationService {
    
    /**
     * Turns the incoming request into the client type that createSession records on each new
     * session.
     */
    @Autowired
    @Qualifier("clientTypeRequestMapper")
    protected ClientTypeRequestMapper clientTypeRequestMapper;
    /**
     * Supplies the page ratios and page count of uploaded PDFs once their bytes are stored.
     */
    @Autowired
    @Qualifier("documentParser")
    protected DocumentParser documentParser;
    /**
     * Loads and saves the session user, and removes paired mobiles when a session ends or a user
     * is deleted.
     */
    @Autowired
    @Qualifier("userAccessor")
    protected UserAccessor userAccessor;
    /**
     * Used directly for owner changes, explicit saves under load balancing and SessionNode
     * records; most other session calls go through the base service's own accessor.
     */
    @Autowired
    @Qualifier("sessionAccessor")
    protected SessionAccessor sessionAccessor;
    /**
     * Resolves message keys into the texts used in results and exception messages.
     */
    @Autowired
    @Qualifier("is2MessageSource")
    protected IS2MessageSource messageSource;
    /**
     * Used by configuredocuments to find out whether a document id already exists in the new
     * session before creating it.
     */
    @Autowired
    @Qualifier("documentAccessor")
    protected DocumentAccessor documentAccessor;
    /**
     * Central helper for input validation, per-session semaphores, callback URLs, security info
     * and exception handling.
     */
    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;
    /**
     * Unpacks an uploaded archive into session documents and reports how many PDFs it produced.
     */
    @Autowired
    @Qualifier("archiveUnpacker")
    private ArchiveUnpacker unpacker;
    /**
     * Directory in which uploadArchive creates its temporary archive copies; it is created on
     * demand before each use.
     */
    @Transient
    @Value("${dokumentstore.filestore.dir}")
    private transient File storedirectory;
    /**
     * Supplies signature-field role setup, the role-based signability check, the read/write check
     * of PDFs and the automatic signature-field configuration.
     */
    @Autowired
    @Qualifier("biPROAutoConfigure")
    private BiPROAutoConfigure biproautoconfig;
    /**
     * Configures form fields of a writable PDF; uploadDokument calls it only after the
     * signature-field autoconfiguration succeeded.
     */
    @Autowired
    @Qualifier("formFieldsAutoConfigure")
    private FormFieldsAutoConfigure formautoconfig;
    /**
     * Reads upload streams, either into a byte array (null or empty on abort) or directly into a
     * document storage (false on abort).
     */
    @Autowired
    @Qualifier("uploadHelper")
    private UploadHelper uploadHelper;
    /**
     * Determines the type of an upload without a docid from its bytes rather than from its file
     * name.
     */
    @Autowired
    @Qualifier("documentTypeDetector")
    private DocumentTypeDetector documentTypeDetector;
    /**
     * Default for the session's extern flag whenever the configure request does not carry one.
     */
    @Value("${session.extern.enabled}")
    private boolean externEnabled;
    /**
     * When false, controller uploads must name a docid that was configured in the session call.
     */
    @Value("${session.allowuploadafterconfigure}")
    private boolean allowDocumentsAfterConfiguration;
    /**
     * When balancing is active, sessions are saved explicitly at step changes and a SessionNode
     * ties each new session to this worker.
     */
    @Autowired
    private BalancingCookieHelper balancingCookieHelper;
    /**
     * Notified by the beenden endpoint, and only when every document of the session is finished.
     */
    @Autowired
    @Qualifier("serverSideCallback")
    private ServerSideCallback serverSideCallback;
    /**
     * Removes temporary mobile pairings when a session is ended or cancelled.
     */
    @Autowired
    private PairingStore pairingStore;
    /**
     * Holds the configuration elements that getproperties filters and returns.
     */
    @Autowired
    @Qualifier("appConfiguration")
    private AppConfiguration appConfiguration;
    /**
     * Creates new documents for uploads without a docid and builds or extends image PDFs.
     */
    @Autowired
    @Qualifier("inSignDocumentService")
    private InSignDocumentService documentService;
    // Optionaler Validator fuer die Konfiguration der Session
    @Autowired(required = false)
    @Qualifier("configureSessionValidator")
    private IConfigureSessionValidator configureSessionValidator;
    

    /**
     * Returns early with the validation result when the input is invalid, before any session
     * exists. Otherwise the session is created and configured inside the semaphore, and the
     * documents are built afterwards; a duplicate document id, a duplicate signature id or a
     * failed document creation removes the session from the store before the exception leaves.
     * Handover flags are corrected only after all documents are known, and accounting plus the
     * balancing node record happen only if the final revalidation reports error 0.
     */
    @ResponseBody
    @RequestMapping(value = "/session", method = { RequestMethod.GET,
            RequestMethod.POST }, consumes = { MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE })
    @DocumentedType(value = "Erzeugt eine neue Session und befüllt die Metainformationen für die Dokumente", publicapi = true)
    @Secured({ "ROLE_INSIGN_CONTROLLER" })
    public JSONConfigureDocumentsResult configuredocuments(@NotNull @RequestBody JSONConfigureSession input,
            HttpServletRequest request) throws Exception {
        // Logs the incoming request before any validation.
        LogUtils.logRequest(request);
        // The input is serialized only at debug level, so normal calls skip the cost of a JSON
        // round trip.
        if (Log.jlog.isDebugEnabled()) {
            ObjectMapper mapper = new ObjectMapper();
            Log.jlog.debug("/configure/session called: " + mapper.writeValueAsString(input));
        }

        // The base service returns a result of the requested class; a non-zero error code means
        // the input failed validation and no session is created.
        JSONConfigureDocumentsResult ret = (JSONConfigureDocumentsResult) getBaseservice().validate(
                input, JSONConfigureDocumentsResult.class);
        if (ret.getError().intValue() != 0) {
            return ret;
        }

        // Lets the base service pick up its base URL from this request before the session is
        // built.
        baseservice.trySettingBaseUrl(request);
        Session session;
        String sessionid;
        try {

            // The new session belongs to foruser and records the client type mapped from the
            // request.
            session = getBaseservice()
                    .getSessionAccessor()
                    .createSession(input.getForuser(), clientTypeRequestMapper.map(request));
                // Locks on the session's semaphore so that other requests for the same id, such as
                // the fertig endpoint, cannot interleave with the configuration below.
                synchronized (baseservice.getSemaphore(session.getId())) {

                    // Wenn überhaupt keine Dokumente hochgeladen werden sollen
                    if ((input.getDocuments() != null && input.getDocuments().size() != 0)
                            || (input.getUploadEnabled() != null && input.getUploadEnabled())) {
                        // Documents in the input or an enabled upload start the session in
                        // "setup"; for example, an empty document list with uploadEnabled null
                        // goes to the else branch instead.
                        session.setProcessStep("setup");
                    } else {
                        // A session with nothing to upload is marked never to be persisted and
                        // starts directly at the "authorization" step.
                        session.setNeverPersist(true);
                        session.setProcessStep("authorization");
                    }
                    // The display name is copied as given, null included; the display customer
                    // only when it is not blank.
                    session.setDisplayname(input.getDisplayname());
                    if (input.getDisplaycustomer() != null && input.getDisplaycustomer().trim().length() > 0)
                    {
                        session.setDisplaycustomer(input.getDisplaycustomer());
                    }

                    /// SESSION CALLBACK URL : Legt die Callback-URL der Session

                    // Die Session-ID wird angehängt, wenn dies konfiguriert ist
                    String callbackURL = input.getCallbackURL();
                    // With sendSessionidToCallback set, the session id is appended as a query
                    // parameter, for example "/cb" becomes "/cb?insignsessionid=ID" and "/cb?a=1"
                    // becomes "/cb?a=1&insignsessionid=ID"; a null URL stays null.
                    if (session.getSessionConfigImmutable().isSendSessionidToCallback()) {
                        if (callbackURL != null) {
                            if (callbackURL.contains("?")) {
                                callbackURL += "&insignsessionid=" + session.getId();
                            }
                            else {
                                callbackURL += "?insignsessionid=" + session.getId();
                            }
                        }
                    }

                    // Eigene Callback-URL für "Abschließen", sonst wird die normale Callback-URL verwendet
                    session.setCallbackURL(callbackURL);
                    // A non-blank completion URL gets the same session-id treatment; otherwise the
                    // completion callback falls back to the normal callback URL, which already
                    // carries the appended id.
                    String callbackURLForAbschliessen = input.getCallbackURLForAbschliessen();
                    if ( callbackURLForAbschliessen != null && callbackURLForAbschliessen.trim().length() > 0) {
                        if (session.getSessionConfigImmutable().isSendSessionidToCallback()) {
                            if (callbackURLForAbschliessen != null) {
                                if (callbackURLForAbschliessen.contains("?")) {
                                    callbackURLForAbschliessen += "&insignsessionid=" + session.getId();
                                }
                                else {
                                    callbackURLForAbschliessen += "?insignsessionid=" + session.getId();
                                }
                     
                            }
                        }
                        session.setCallbackURLFertigstellen(callbackURLForAbschliessen);
                    } else {
                        session.setCallbackURLFertigstellen(callbackURL);
                    }
                    
                    // These flags change the configuration only when the request supplies them;
                    // null keeps the existing value.
                    if(input.getAnhangVerschluesseln() != null) {
                        session.getSessionConfigMutable().setAnhangVerschluesseln(input.getAnhangVerschluesseln());
                    }
                    
                    if(input.getAushaendigenPflicht() != null) {
                        session.getSessionConfigMutable().setAushaendigenPflicht(input.getAushaendigenPflicht());
                    }
                    
                    // not supported, the flag is always set to false
                    if(input.getAushaendigenBestaetigungspflicht() != null) {
                        Log.jlog.warn("AushaendigenBestaetigungspflicht in dieser Version noch nicht verfügbar. Kennzeichen wird auf false gesetzt.");
                        // Any supplied value, true or false, ends as false; when the field is
                        // absent the configuration keeps its current value.
                        session.getSessionConfigMutable().setAushaendigenBestaetigungspflicht(false);
                    }

                    // Optional focus settings for the adviser's and customer's signature fields,
                    // applied only when present.
                    if(input.getBeraterFocusSigField() != null) {
                        session.getSessionConfigMutable().setBeraterFocusSigField(input.getBeraterFocusSigField());
                    }

                    if(input.getCustomerFocusSigField() != null) {
                        session.getSessionConfigMutable().setCustomerFocusSigField(input.getCustomerFocusSigField());
                    }

                    // This assignment runs after the conditional one above: an absent value sets
                    // true, so the configuration's previous value is always replaced.
                    session.getSessionConfigMutable().setAnhangVerschluesseln((input.getAnhangVerschluesseln() != null)?input.getAnhangVerschluesseln():true);

                    // Delivery settings are copied from the input by the helper before the
                    // remaining flags.
                    InSignConfigurationHelper.configureDocumentDeliveryInformation(input, session);
                    
                    // Upload is enabled from the input when given, otherwise it keeps the session
                    // configuration's current value; this value later decides the "upload" step.
                    session.getSessionConfigMutable().setUploadEnabled((input.getUploadEnabled()!=null)?input.getUploadEnabled().booleanValue():session.getSessionConfigImmutable().isUploadEnabled());
                                                                       
                    // The biometric flag and the mTAN recipient are copied unconditionally, so a
                    // missing input value overwrites with null.
                    session.getSessionConfigMutable().setEmbedBioMetricDataInMailedDocuments(input.getEmbedBiometricData());
                    session.getSessionConfigMutable().setMtanRecipient(input.getMtanRecipient());
                    if(input.getMtanEnabled() != null) {
                    	session.getSessionConfigMutable().setMtanEnabled(input.getMtanEnabled());
                    }
                    // The extern flag falls back to the session.extern.enabled property held in
                    // externEnabled.
                    session.getSessionConfigMutable().setExternEnabled((input.getExternEnabled()!=null)?input.getExternEnabled():isExternEnabled());
                    session.getSessionConfigMutable().setServerSideCallBackURL(input.getServerSidecallbackURL());
                    // The watermark configuration object of the session is changed in place by the
                    // helper.
                    InSignConfigurationHelper.configureWatermarkConfig(input, session.getSessionConfigMutable().getWaterMarkConfig());
                    if(input.getShowHiddenSignatures() != null) {
                        session.getSessionConfigMutable().setShowHiddenSignatures(input.getShowHiddenSignatures());
                    }
                    // Dozer maps the whole request into an InitialSessionConfiguration that the
                    // session keeps alongside its mutable configuration.
                    InitialSessionConfiguration initalSessionConfiguration = getBaseservice().getDozerBeanMapper()
                            .map(input, InitialSessionConfiguration.class);
                    session.setInitalSessionConfiguration(initalSessionConfiguration);
                    /*
                     * User ermitteln
                     */
                    User user = getUserAccessor().getUser(input.getForuser());
                    // Used below to accept the supplied e-mail only when it passes validation.
                    EmailListValidator validator = new EmailListValidator();
                    // Name and e-mail count as supplied only when they are not blank; blank values
                    // leave the user untouched.
                    boolean setUserFullName = (input.getUserFullName() != null && input.getUserFullName().trim().length() > 0);
                    boolean setUserEmail = (input.getUserEmail() != null && input.getUserEmail().trim().length() > 0);

                    // Name und gültige E-Mail aus dem Aufruf übernehmen
                    if (setUserFullName || setUserEmail) {
                        if (setUserFullName) user.setFullName(input.getUserFullName());
                        // A valid e-mail replaces the stored one; an invalid one keeps the stored
                        // e-mail, or sets "" when the user had none, so the user is saved either
                        // way.
                        if (setUserEmail && validator.isValid(input.getUserEmail(), null))
                            user.setEmail(input.getUserEmail());
                        else if (setUserEmail && !validator.isValid(input.getUserEmail(), null))
                            user.setEmail((user.getEmail() != null)?user.getEmail():"");
                        // The user is written back only when a name or an e-mail was supplied.
                        getUserAccessor().saveUser(user);
                    }
                    // The session stores the user's id, not the user object.
                    session.setUser(user.getId());

                    // From here on each optional field overrides the configuration only when
                    // present; null leaves the configuration's current value.
                    if (input.getPhotoUploadEnabled() != null) {
                        session.getSessionConfigMutable().setPhotoUploadEnabled(input.getPhotoUploadEnabled());
                    }
                    // Festlegen der Art des PhotoUploads
                    if (input.getPhotoUploadType()!= null) {
                        session.getSessionConfigMutable().setPhotoUploadType(input.getPhotoUploadType());
                    }
                    // Festlegen des Namens des beratenen Kunden
                    if (input.getNameDesBeratenenKunden() != null) {
                        session.getSessionConfigMutable().setNameDesBeratenenKunden(input.getNameDesBeratenenKunden());
                    }
                    // Festlegen, ob der SMS-Versand aktiv ist
                    if (input.getSmsVersandEnabled() != null) {
                        session.getSessionConfigMutable().setSmsVersandEnabled(input.getSmsVersandEnabled());
                    }
                    // Festlegen, ob im mobileTAN Fenster die mündliche Übermittlung einer TAN angeboten wird.
                    if (input.getMuendlicheTANUebermittlung() != null) {
                        session.getSessionConfigMutable().setMuendlicheTANUebermittlung(input.getMuendlicheTANUebermittlung());
                    }
                    
                    if(input.getSendMAILbestaetigungberater()!=null) {
                    	session.getSessionConfigMutable().setSendMAILbestaetigungberater(input.getSendMAILbestaetigungberater());
                    }
                    
                    // Signature possibilities are configured by the helper from the same input.
                    InSignConfigurationHelper.configureSignaturePossibilities(input, session);
                    
                    if (input.getShowHinweisExitNichtFertig() != null) {
                        session.getSessionConfigMutable().setShowHinweisExitNichtFertig(input.getShowHinweisExitNichtFertig());
                    }

                    if (input.getBurgerExit() != null) {
                        session.getSessionConfigMutable().setBurgerExit(input.getBurgerExit());
                    }

                    // The external properties URL is taken only when not blank, and blob data only
                    // when it holds at least one byte.
                    if (input.getExternalPropertiesURL() != null && input.getExternalPropertiesURL().trim().length() > 0) {
                        session.getSessionConfigMutable().setExternalPropertiesURL(input.getExternalPropertiesURL());
                    }
                    
                    if(input.getBlobData() != null && input.getBlobData().length > 0) {
                        session.setBlobData(input.getBlobData());
                    }

                    // Wert kommt von JSON
                    if(input.getVorgangsVerwaltungEnabled() != null) {
                        // Taken from the JSON request when present; the combination check below
                        // uses the resulting value.
                        session.getSessionConfigMutable().setVorgangsverwaltungEnabled(input.getVorgangsVerwaltungEnabled());
                    }
                    
                    // Kombination aus session.extern.enabled=true und VorgangsverwaltungEnabled=false ist nur zulässig, 
                    // sofern eine eigene Vorgangsverwaltung vorhanden ist
                    if(!session.getSessionConfigMutable().isVorgangsverwaltungEnabled() && session.getSessionConfigMutable().isExternEnabled()) {
                        // With extern on and Vorgangsverwaltung off, the completion callback is
                        // reset to the normal callback URL, replacing any
                        // callbackURLForAbschliessen set above.
                        Log.jlog.info("Die Kombination aus session.extern.enabled=true und VorgangsverwaltungEnabled=false ist nur zulässig, "
                                + "sofern eine eigene Vorgangsverwaltung vorhanden ist. Ändere Callback von " 
                                + session.getCallbackURLFertigstellen() + " zu " + session.getCallbackURL());
                          session.setCallbackURLFertigstellen(session.getCallbackURL());
                    }
                    
                    /*
                    SIGNATUR ROLLEN
                    */
                    if(input.getUnterschriftenRollenbasiertAktiv() != null) {
                        // Role-based signing must be final before the role helper below and the
                        // signature configuration loop, both of which read it.
                        session.getSessionConfigMutable().setSignatureRoleBased(input.getUnterschriftenRollenbasiertAktiv());
                    }
                   
                    /*
                    Signatur Rollen auf SFs
                    */
                    InSignConfigurationHelper.configureSingleUserRoleBasedSignatureRoles(input, session);
                    
                    // The GUI properties are kept twice: as a map that the validator merge reads,
                    // and as JSON bytes produced by Jackson from the same map.
                    session.getSessionConfigMutable().setGuiPropertiesMap(input.getGuiProperties());
                    ObjectMapper mapper = new ObjectMapper();
                    session.getSessionConfigMutable().setGuiProperties(mapper.writeValueAsBytes(input.getGuiProperties()));
                    
                    // Called only after both the extern flag and the role-based flag have their
                    // final values, so it must stay below both.
                    InSignConfigurationHelper.denyRoleBasedActiveWithExternActive(session);
                    
                    // Validierung für die Konfiguration der Session durch Validierer von außerhalb
                    if (configureSessionValidator != null) {
                        SessionConfigMutable sessionConfig = session.getSessionConfigMutable();
                        // Merge order is configuration fields, then GUI properties, then
                        // additional values; a later source overwrites an earlier one, so a key
                        // "k" present as a field and as an additional value reaches the validator
                        // with the additional value.
                        Map<String, Object> configSessionProperties = new HashMap<>();
                        
                        // Collects the declared fields of the mutable configuration by reflection,
                        // leaving out byte arrays.
                        Map<String, Object> propertiesMap = getMapFromFields(sessionConfig);
                        if (propertiesMap != null) {
                            configSessionProperties.putAll(propertiesMap);
                        }
                        
                        // The GUI map read here is the one set from the input above, so it matches
                        // input.getGuiProperties().
                        if (input.getGuiProperties() != null && !input.getGuiProperties().isEmpty()) {
                            configSessionProperties.putAll(sessionConfig.getGuiPropertiesMap());
                        }
                        
                        if (input.getAdditionalValues() != null && !input.getAdditionalValues().isEmpty()) {
                            configSessionProperties.putAll(input.getAdditionalValues());
                        }
                        
                        // The external validator returns corrected values; a null or empty map
                        // means nothing is written back.
                        Map<String, Object> corrected = configureSessionValidator.validate(configSessionProperties);
                        
                        // Werte aus validierter Map setzen
                        if(corrected != null && !corrected.isEmpty()) {
                            // Each corrected key is first written to a configuration field of that
                            // name; if none matches, it replaces an existing non-null GUI
                            // property, else an existing non-null additional value. A key found in
                            // none of these is dropped.
                            for (String key : corrected.keySet()) {
                                if (!setFieldValue(sessionConfig, key, corrected.get(key))) {
                                    if (sessionConfig.getGuiPropertiesMap() != null && sessionConfig.getGuiPropertiesMap().get(key) != null) {
                                        sessionConfig.getGuiPropertiesMap().put(key, corrected.get(key));
                                    }
                                    else if (input.getAdditionalValues() != null && input.getAdditionalValues().get(key) != null) {
                                        input.getAdditionalValues().put(key, corrected.get(key));
                                    }
                                }
                            }
                        }  
                    }
                    
                    // Werte aus AdditionalValues in Session setzen
                    if (input.getAdditionalValues() != null) {
                        // Additional values are stored as a JSON string only after the validator
                        // corrections, so corrected additional values reach the session.
                        session.getSessionConfigMutable().setAdditionalValues(mapper.writeValueAsString(input.getAdditionalValues()));
                    }
                       
                    // The id string is taken while still holding the lock and used for all
                    // document lookups below.
                    sessionid = session.getId().toString();
                }

        } catch (Exception e) {
            throw e;
        }

        Log.jlog.info("Neue Session mit ID '" + sessionid + "' erzeugt.");

        // The session id is placed in the result before documents are built; if a later step
        // throws, the result is never returned.
        ret.setSessionid(sessionid);
        // Becomes true as soon as any configured document must be read, and never goes back to
        // false; the handover check below needs it.
        boolean docMustBeReadSet = false;

        // Documents are created outside the semaphore, in the order of the input list.
        for (Iterator<JSONConfigureDocument> docIterator = input.getDocuments().iterator(); docIterator.hasNext();) {
            JSONConfigureDocument doccfg = (JSONConfigureDocument)docIterator.next();
            
            //Wenn 'allowFormEditing' für ein Dokument auf true und SessionConfig auf rollebased, komplette API abbrechen!
            if(doccfg.getAllowFormEditing()!=null&&doccfg.getAllowFormEditing()&&session.getSessionConfigMutable().isSignatureRoleBased()) {
            	// Checked before the document is created, so no document exists for this entry
            	// when the call aborts.
            	throw new Exception("unterschriften.rollenbasiert.aktiv=true und allowFormEditing=true ist nicht erlaubt, "
            			+ "dies führt zu einem Fehlverhalten innerhalb der Anwendung!");
            }

            // A document id that already exists in the new session drops the session from the
            // store and aborts with the duplicate-id message.
            Document doc = this.getDocumentAccessor().getDocument(getBaseservice().getSessionAccessor(), sessionid,
                    doccfg.getId());
            if (doc != null) {
                getBaseservice().getSessionAccessor().removeFromSessionStore(sessionid);
                throw new HttpMessageNotWritableException(messageSource.getMessage("configure.error.duplicatedid",
                        new Object[] { doccfg.getId() }));
            }
            try {
                // A store failure while creating the document also drops the session before the
                // error leaves.
                doc = getBaseservice().getSessionAccessor().createDocument(session, doccfg.getId());
            } catch (DocumentStoreException e) {
                getBaseservice().getSessionAccessor().removeFromSessionStore(sessionid);
                throw new HttpMessageNotWritableException(messageSource.getMessage("configure.error.create"), e);
            }
            doc.setDisplayname(doccfg.getDisplayname());
            doc.setMustberead(doccfg.isMustberead());
            // A null or empty read-confirmation text falls back to the message text under
            // "mustberead.text".
            doc.setMustbereadText((doccfg.getMustbereadText()!=null&&!doccfg.getMustbereadText().isEmpty())?doccfg.getMustbereadText():messageSource.getMessage("mustberead.text"));
            doc.setCryptOwnerPassword(doccfg.getCryptOwnerPassword());
            doc.setCryptUserPassword(doccfg.getCryptUserPassword());
            doc.setAdditionalInfo(doccfg.getAdditionalInfo());
            doc.setOwnerPasswordForReading(doccfg.getOwnerPasswordForReading());
            doc.setAllowFormEditing(doccfg.getAllowFormEditing());
            // Documents are not deletable by the user unless the input says so explicitly.
            doc.setMaybedeletedbyuser((doccfg.getMaybedeletedbyuser() != null) ? doccfg.getMaybedeletedbyuser().booleanValue() : false);
            if (doc.isMustberead())
                docMustBeReadSet = doc.isMustberead();

            // Signatures are processed only for a non-empty list; a document without them is
            // created with no signature fields.
            if (doccfg.getSignatures() != null && doccfg.getSignatures().size() > 0) {
                Iterator<JSONConfigureSignature> signatureIterator = doccfg.getSignatures().iterator();
                // posindex counts list positions from 0 and is used only where the input gives
                // none, so three signatures without posindex get 0, 1 and 2.
                for (int posindex = 0; signatureIterator.hasNext(); posindex++) {
                    JSONConfigureSignature signcfg = (JSONConfigureSignature) signatureIterator.next();
                    // Signature ids must be unique within a document; a repeat drops the session
                    // and aborts with the document and signature ids in the message.
                    if (doc.hasSignatureConfig(signcfg.getId())) {
                        getBaseservice().getSessionAccessor().removeFromSessionStore(sessionid);
                        throw new HttpMessageNotWritableException(messageSource.getMessage(
                                "configure.error.signidused", new Object[] { doccfg.getId(), signcfg.getId() }));
                    }

                    // Dozer copies the JSON signature settings into the model that the document
                    // stores.
                    SignatureConfig signcfgmodel = getBaseservice().getDozerBeanMapper().map(signcfg,
                            SignatureConfig.class);
                    
                    if(StringUtils.isEmpty(signcfg.getDisplayname())) {
                        signcfg.setDisplayname(signcfg.getRole());
                    }
                    
                    if(signcfg.getPosindex()==null) {
                        signcfgmodel.setPosindex(posindex);
                    }

                    // remember that this is coming from API
                    signcfgmodel.setFromPDF(false);
                    // config the special roles - SFs und normale !
                    biproautoconfig.getBiproreader().configureRolesForSigField(session.getSessionConfigMutable().isSignatureRoleBased(), signcfgmodel, signcfgmodel.getRole(), signcfgmodel.getDisplayname());
                    // Each SignatureConfig gets a matching SignatureData with the same id and
                    // required flag, which holds the signing state of that field.
                    doc.addSignatureConfig(signcfgmodel);

                    SignatureData signdata = new SignatureData();
                    signdata.setId(signcfgmodel.getId());

                    signdata.setRequired(signcfgmodel.getRequired());
                    doc.getSignatureMap().add(signdata);
                }

                // roleBased && Singleuser: check if sign is possible for sig fields
                boolean signatureRoleBased = session.getSessionConfigMutable().isSignatureRoleBased();
                
                // In role-based mode every signature field of this document must be signable in
                // single-user mode; the first that is not aborts the call with the message key
                // carried in the exception.
                if (signatureRoleBased) {
                    
                    Iterator<SignatureConfig> sigIt = doc.getSignatureConfigMap().iterator();
                    while(sigIt.hasNext()) {
                        SignatureConfig cfg = sigIt.next();
                        if (!biproautoconfig.canRoleBasedSignatureBeSignedInSingleUserMode(cfg, session, input, input, null))
                            throw new SignatureReadException("No sign possibility for field " + cfg.getId() + " with techrole " + cfg.getRole(),
                                    "upload.error.sigconfigfailed.nosignpossibility");
                    }  
                }
            
            }

        }
       
        // An enabled upload moves the session to the "upload" step, overriding the step chosen
        // inside the lock.
        if (session.getSessionConfigMutable().isUploadEnabled()) 
        {
                session.setProcessStep("upload");
        }
        // Mandatory handover needs at least one must-be-read document; without one it is switched
        // off.
        if(session.getSessionConfigMutable().isAushaendigenPflicht() && !docMustBeReadSet) {
            Log.jlog.warn("Da kein Dokument MustBeRead ist, darf aushaendigenPflicht nicht true sein. AushaendigenPflicht wird auf false gesetzt!");
            session.getSessionConfigMutable().setAushaendigenPflicht(false);
        }
        // Runs after the rule above, so a handover duty cleared there also clears the confirmation
        // duty here.
        if(!session.getSessionConfigMutable().isAushaendigenPflicht() && session.getSessionConfigMutable().getAushaendigenBestaetigungspflicht()!=null && session.getSessionConfigMutable().getAushaendigenBestaetigungspflicht()) {
            Log.jlog.warn("Da AushaendigenPflicht false ist, darf AushaendigenBestaetigungspflicht nicht true sein. AushaendigenBestaetigungspflicht wird auf false gesetzt!");
            session.getSessionConfigMutable().setAushaendigenBestaetigungspflicht(new Boolean(false));
        }
        // Revalidates the result, which now carries the session id; accounting and node
        // registration depend on its error code.
        getBaseservice().validate(ret);
        if (ret.getError() == 0) {
            // The process is recorded for accounting only for a successful configuration.
            getBaseservice().getAccountingAdapter().addVorgang(session, request);
            if (balancingCookieHelper.isBalancingActive()) {
                // Links the session to this worker's id and the session user so that balanced
                // requests can find the worker that holds the session.
                SessionNode sessionNode = new SessionNode(session.getId(), balancingCookieHelper.getWorkerID(), session.getUser());
                sessionAccessor.getSessionNodeDAO().save(sessionNode);              
            }
        }
        return ret;
    }

    @ResponseBody
    @RequestMapping(value = "/getproperties", method = { RequestMethod.GET,
            RequestMethod.POST }, consumes = { MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE })
    @DocumentedType(value = "Gibt eine Liste der Properies zurück", publicapi = true)
    @Secured({ "ROLE_INSIGN_CONTROLLER" })
    public JSONGUIPorpertiesList getproperties() throws Exception {
        // Returns only configuration elements tagged "User-Interface", compared
        // case-insensitively, with their key, default value, description and tag; the result
        // always reports error 0.
        List<JSONGuiPropertiesResult> props = new ArrayList<JSONGuiPropertiesResult>();
        List<ConfigurationElement> configurationElement = appConfiguration.getConfigurationElement();

        for (ConfigurationElement ele : configurationElement) {
            if (ele.getTag().equalsIgnoreCase("User-Interface")) {
                // anzeigen
                JSONGuiPropertiesResult jsonGuiPropertiesResult = new JSONGuiPropertiesResult();
                jsonGuiPropertiesResult.setDefaultValue(ele.getDefaultValue());
                jsonGuiPropertiesResult.setDescription(ele.getDescription());
                jsonGuiPropertiesResult.setKey(ele.getKey());
                jsonGuiPropertiesResult.setTag(ele.getTag());
                props.add(jsonGuiPropertiesResult);
            }
        }
        JSONGUIPorpertiesList list = new JSONGUIPorpertiesList();
        list.setError(0);
        list.setMessage("OK");
        list.setPropertiesResultList(props);

        return list;
    }

    @DocumentedType(value = "Ein Property der SessionConfigMutable einer Session wird geändert.", publicapi = true)
    @RequestMapping(value = "/updateSessionConfigProperty", method = { RequestMethod.GET,
            RequestMethod.POST }, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @Secured({ "CONTENT_OWNER" })
    public JSONResult setSessionProperty(@RequestParam(value = "sessionid") Session session,
            @RequestParam(value = "propertyName") String propertyName, 
            @RequestParam(value = "propertyValue") Object propertyValue) throws Exception {
        
        // Logged before the update, so a failing update still leaves a record of the attempt.
        Log.jlog.info("Updates property '" + propertyName + "' for session '" + session.getId()+"'. New value: " + propertyValue);
        session.getSessionConfigMutable().updateProperty(propertyName, propertyValue);
        
        JSONBasicResult ret = new JSONBasicResult();
        ret.setError(0);
        ret.setMessage("OK");
        return ret;
    }
    
    @ResponseBody
    @RequestMapping(value = "/changeOwner", method = { RequestMethod.GET,
            RequestMethod.POST }, consumes = { MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE })
    @DocumentedType(value = "Ändert den Besitzer eines Vorgangs", publicapi = true)
    @Secured({ "ROLE_INSIGN_CONTROLLER" })
    public JSONBasicResult changeSessionOwner(@NotNull @RequestBody JSONChangeOwner chOwner, HttpServletResponse resp) {
        JSONBasicResult ret = new JSONBasicResult();

        // den neuen Benutzer ermitteln
        User nOwner = userAccessor.getUser(chOwner.getNewowner().toLowerCase());
        if (nOwner == null) {
            ret.setError(1);
            ret.setMessage("can't access new owner");
            return ret;
        }

        // jetzt die Session
        Session session = sessionAccessor.getSession(chOwner.getSessionid());
        // No in-memory session means only the database record can be changed.
        if (session == null) {
            // Session aus Datenbank ändern
            if (sessionAccessor.changeSessionOwner(chOwner.getSessionid(), chOwner.getNewowner().toLowerCase()) != 1) {
                ret.setError(1);
                ret.setMessage("session owner not updated");
                return ret;
            }
        } else {
            sessionAccessor.changeSessionOwner(chOwner.getSessionid(), chOwner.getNewowner().toLowerCase());
            session.setUser(chOwner.getNewowner().toLowerCase());
        }
        ret.setError(0);
        ret.setMessage("OK");
        Log.jlog.info("Benutzer für Session: " + chOwner.getSessionid() + " auf Benutzer: " + chOwner.getNewowner() + " geändert");

        return ret;
    }

    @DocumentedType(value = "Lädt ein Dokument in eine bereits konfigurierte Session", publicapi = true)
    @RequestMapping(value = "/uploaddocument", method = { RequestMethod.GET,
            RequestMethod.POST }, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @Secured({ "CONTENT_OWNER" })
    public JSONUploadResult uploaddocumentstreammultipart(HttpServletRequest request,
            @RequestParam(value = "filesize", required = false) Long filesize,
            @RequestParam(value = "filename") String filename,
            @RequestParam(value = "sessionid") Session session,
            @RequestParam(value = "docid", required = false) String docid, MultipartFile file) throws Throwable {
        if (file == null && request instanceof DefaultMultipartHttpServletRequest) {
            DefaultMultipartHttpServletRequest defaultMultipartHttpServletRequest = (DefaultMultipartHttpServletRequest) request;
            file = defaultMultipartHttpServletRequest.getFile(defaultMultipartHttpServletRequest.getFileNames().next());
        }

        // The file name is normalized by IOUtil before the upload checks its extension.
        filename = IOUtil.makefilename(filename);

        if (file == null) throw new Exception("File must be given!");

        return upload(request, filesize, filename, session, docid, file.getInputStream());

    }

    @DocumentedType(value = "Lädt ein Dokument in eine bereits konfigurierte Session", publicapi = true)
    @RequestMapping(value = "/uploaddocument", method = RequestMethod.POST, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.TEXT_HTML_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @Secured({ "CONTENT_OWNER" })
    public String uploaddocumentstreammultipart(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(value = "filesize", required = false) Long filesize,
            @RequestParam(value = "filename") String filename,
            @RequestParam(value = "sessionid") Session session,
            @RequestParam(value = "docid", required = false) String docid, MultipartFile file) throws Throwable {
        return uploaddocumentmultiparttext(request, response, filesize, filename, session, docid, file);
    }

    /**
     * The text/html upload without the role check of its request mapping; the photo upload of a paired
     * device, which the check does not know, comes through here as well.
     */
    public String uploaddocumentmultiparttext(HttpServletRequest request, HttpServletResponse response, Long filesize, String filename,
            Session session, String docid, MultipartFile file) throws Throwable {

        // Same file resolution as the JSON variant: the first file of the multipart request is
        // used when none was bound.
        if (file == null && request instanceof DefaultMultipartHttpServletRequest) {
            DefaultMultipartHttpServletRequest defaultMultipartHttpServletRequest = (DefaultMultipartHttpServletRequest) request;
            file = defaultMultipartHttpServletRequest.getFile(defaultMultipartHttpServletRequest.getFileNames().next());
        }

        filename = IOUtil.makefilename(filename);

        if (file == null) throw new Exception("File must be given!");

        JSONUploadResult ret = upload(request, filesize, filename, session, docid, file.getInputStream());
        // Ergebnis wird als JSON-Text im text/html-Body geliefert
        response.setHeader("X-Frame-Options", "SAMEORIGIN");
        // The JSON text is built by hand, so message M and docid D give {"success":"M",
        // "docid":"D"}.
        return "{\"success\":\"" + ret.getMessage() + "\", \"docid\":\"" + ret.getDocid() + "\"}";
    }

    @DocumentedType(value = "Lädt ein Dokument in eine bereits konfigurierte Session, speziell für den IE < 9 für den passenden Rückgabewert", publicapi = true)
    @RequestMapping(value = "/uploaddocumentie", method = RequestMethod.POST, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.TEXT_HTML_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @Secured({ "CONTENT_OWNER" })
    public String uploaddocumentstreammultipartie(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(value = "filesize", required = false) Long filesize,
            @RequestParam(value = "filename") String filename,
            @RequestParam(value = "sessionid") Session session,
            @RequestParam(value = "docid", required = false) String docid, MultipartFile file) throws Throwable {
        return uploaddocumentstreammultipart(request, response, filesize, filename, session, docid, file);
    }

    @DocumentedType(value = "Lädt ein Dokument in eine bereits konfigurierte Session", publicapi = true)
    @RequestMapping(value = "/uploaddocument", method = {RequestMethod.GET, RequestMethod.POST}, consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @Secured({ "CONTENT_OWNER" })
    public JSONUploadResult uploaddocumentstream(HttpServletRequest request,
                                                 @RequestParam(value = "filesize", required = false) Long filesize,
                                                 @RequestParam(value = "filename") String filename,
                                                 @RequestParam(value = "sessionid") Session session, @RequestParam(value = "docid", required = false) String docid,
                                                 InputStream stream) throws Throwable {

        filename = IOUtil.makefilename(filename);

        return upload(request, filesize, filename, session, docid, stream);
    }

    @DocumentedType(value = "Lädt ein Dokument in eine bereits konfigurierte Session", publicapi = true)
    @RequestMapping(value = "/uploaddocument", method = {RequestMethod.GET, RequestMethod.POST}, consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE, produces = MediaType.TEXT_HTML_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({ "CONTENT_OWNER" })
    @ResponseBody
    public String uploaddocumentstream(HttpServletRequest request, HttpServletResponse response,
                                       @RequestParam(value = "filesize", required = false) Long filesize,
                                       @RequestParam(value = "filename") String filename,
                                       @RequestParam(value = "sessionid") Session session,
                                       @RequestParam(value = "docid", required = false) String docid, InputStream stream) throws Throwable {

        filename = IOUtil.makefilename(filename);
        JSONUploadResult ret = upload(request, filesize, filename, session, docid, stream);
        return "{\"success\":\"" + ret.getMessage() + "\"}";
    }

    /**
     * Checks run in this order: session, stream, size, file name, then the controller docid rule;
     * any of them failing throws before anything is stored. The file's extension then picks a
     * single-document or archive upload, and the result reports success only after that upload has
     * returned.
     */
    protected JSONUploadResult upload(HttpServletRequest request, Long filesize, String filename, Session session,
            String docid, InputStream stream) throws Throwable {

        LogUtils.logRequest(request);

        if (session == null) {
            throw new Exception(messageSource.getMessage("error.access.nosession"));
        }
        Log.jlog.info("Starte Dokument-Upload '" + filename + "'. SIZE:" + filesize + " ID:" + docid + " SessionID:" + session.getId());

        if (stream == null) {
            throw new Exception(messageSource.getMessage("upload.error.missingfile"));
        }
        // Without a declared size the stream's available() estimate is used; it counts only bytes
        // readable without blocking and can be smaller than the full upload.
        if (filesize == null) {
            filesize = (long) stream.available();
            if (filesize == null) {
                throw new Exception(messageSource.getMessage("upload.error.missingsize"));
            }
        }

        if (filename == null) {
            throw new Exception(messageSource.getMessage("upload.error.missingfilename"));
        }

        // Sind nachträgliche Dokumente nicht erlaubt, muss ein Controller eine docid aus dem configure-Aufruf angeben
        if (getBaseservice().getSecurityInfo().isUserAController() && !allowDocumentsAfterConfiguration) {
            if (docid == null || docid.trim().length() == 0) {
                throw new Exception("Gültige docid aus dem configure-Aufruf muss angegeben werden wenn Dokumente hochgeladen werden!");
            }
            boolean foundid = false;
            for (Document document : session.getDocumentList()) {
                if (docid.equals(document.getId())) {
                    foundid = true;
                    break;
                }
            }
            if (!foundid) {
                throw new Exception("Eine gültige docid aus dem configure-Aufruf muss angegeben werden wenn Dokumente hochgeladen werden!");
            }
        }
        // Sobald ein neues Dokument hochgeladen wird so hebt es die markierung des 'ausgehändigt' des dokuments auf 
        if(session.getSessionConfigMutable().isAushaendigenPflicht() && session.isAusgehaendigtOriginal()) {
            session.setAusgehaendigtOriginal(false);
        }
                
        JSONUploadResult ret = new JSONUploadResult();
        // The extension test uses the trimmed lowercase name, so "Antrag.PDF " counts as a PDF.
        String filenameLowerCase = filename.trim().toLowerCase();
        if (filenameLowerCase.endsWith(DocumentType.PDF.getFile_extension())
                || filenameLowerCase.endsWith(DocumentType.BMP.getFile_extension())
                || filenameLowerCase.endsWith(DocumentType.JPEG.getFile_extension())
                || filenameLowerCase.endsWith(DocumentType.JPG.getFile_extension())
                || filenameLowerCase.endsWith(DocumentType.GIF.getFile_extension())
                || filenameLowerCase.endsWith(DocumentType.PNG.getFile_extension())) {

            // Only single documents get a unique name; archive contents are named by the unpacker.
            String newFilename = makeUniqueName(filename, session.getDocumentList());

            Document doc = this.uploadDokument(request, filesize, newFilename.trim(), session, docid, stream);
            // An aborted upload yields error 1 with the upload.abort message instead of an
            // exception.
            if (doc == null) {
                ret.setMessage(messageSource.getMessage("upload.abort", new Object[] { newFilename.trim() }));
                ret.setError(1);
                return ret;
            }
            ret.setDocid(doc.getId());

        } else if (filenameLowerCase.endsWith(".zip") || filenameLowerCase.endsWith(".7z") || filenameLowerCase.endsWith(".rar")) {
            this.uploadArchive(request, filesize, filename.trim(), session, docid, stream);
        } else {
            // Any other extension is rejected before the stream is read.
            throw new Exception(messageSource.getMessage("upload.error.invalidextension"));
        }
        Log.jlog.info("Dokument '" + filename + "' erfolgreich hochgeladen.");

        // The success text is placed in both success and message, so text/html callers that read
        // message see it too.
        ret.setSuccess(messageSource.getMessage("upload.success"));
        ret.setMessage(messageSource.getMessage("upload.success"));
        ret.setError(0);
        return ret;
    }

    /**
     * Compares the name without its extension against the display names seen so far and appends
     * _1, _2 … until it is free; the counter keeps rising across documents. With display names
     * "vertrag" and "vertrag_1", "vertrag.pdf" first becomes "vertrag_1.pdf" and then
     * "vertrag_2.pdf".
     */
    protected String makeUniqueName(String filename, Set<Document> documentList) {
        String newFilename = filename;
        int i = 1;
        String strHelper;
        List<String> displaynameList = new ArrayList<String>();
        // Iterates over an array copy of the set, so the session's document set itself is not
        // iterated.
        for (Document elem : documentList.toArray(new Document[0])) {
            String displayname = elem.getDisplayname();
            if (displayname == null)
                continue;
            displaynameList.add(displayname);

            while (displaynameList.contains(newFilename.substring(0, newFilename.lastIndexOf('.')))) {
                strHelper = "_" + i;
                newFilename = filename.substring(0, filename.lastIndexOf('.')) + strHelper;
                newFilename += filename.substring(filename.lastIndexOf('.'));

                i++;
            }
        }
        return newFilename;
    }

    /**
     * Without a docid the bytes are read first, the type is detected from the content, and the
     * result becomes a new PDF document, an own image PDF or an image attached to a target
     * document. With a docid the stream goes into the storage of the configured document and the
     * type comes from the file name. PDFs then go through the read/write check and automatic field
     * configuration; any rejection removes and deletes the document before throwing. Returns null
     * when the upload was aborted.
     */
    protected Document uploadDokument(HttpServletRequest request, Long filesize, String filename, Session session,
            String docid, InputStream stream) throws Throwable {

        Document doc = null;
        boolean preconfigured = false;

        // Marks the session as used before the upload starts.
        session.touch();

        DocumentType docType;
        
        // Images get their own document when the photo upload type is "own" or when the session
        // has no document yet to attach to.
        boolean imgInOwnFile = session.getSessionConfigMutable().getPhotoUploadType().equals("own") || session.getDocumentList().isEmpty();

        if (docid == null || docid.trim().length() <= 0) {

            // Reads the whole upload into memory without a progress handler; a null or empty
            // result counts as aborted.
            byte[] upload = uploadHelper.upload(filename, filesize, stream, null);

            if (upload == null || upload.length == 0) {
                Log.jlog.info("Dokument '" + filename + "' abgebrochen.");
                return null;
            }

            // The type comes from the uploaded bytes, so a misnamed file is still handled by its
            // real content.
            docType = documentTypeDetector.getDocumentType(new ByteArrayInputStream(upload));

            // Zieldokument für Bilder: das per "attachdoc" angegebene oder das aktive Dokument, sonst das erste
            String activeDocId = session.getActiveDocID();
            if (StringUtils.isNotBlank(request.getParameter("attachdoc"))) {
                activeDocId = request.getParameter("attachdoc");
            }

            // The first document in the set's iteration order serves as target when no document
            // matches the active id.
            if( !session.getDocumentList().isEmpty() ) {
                doc = session.getDocumentList().iterator().next();
            }

            // Das zu erstellende/editierende Dokument 
            for (Document d : session.getDocumentList()) {
                if (d.getId().equals(activeDocId)) {
                    doc = d;
                    break;
                }
            }

            // A PDF always becomes a new document: declared and received sizes, the bytes and a
            // fresh checksum are stored before the page ratios are computed from that same
            // storage.
            if (docType.isPDF()) {

                doc = documentService.createNewUploadDocument(session, filename, docType);
                doc.getDocumentStorage().setFileSize(filesize);
                doc.getDocumentStorage().setUploadedSize(new Long(upload.length));
                doc.getDocumentStorage().setFileImage(upload);
                doc.getDocumentStorage().resetCheckSum();
                doc.setRatios(new ObjectMapper().writeValueAsString(documentParser.getPageRatio(doc)));
            } else if (imgInOwnFile) {
                // Builds a separate image PDF from the bytes and returns it as the document to
                // check.
                doc = documentService.fillImagePdfInfos(session, doc, upload, filename);
            } else {
                // The image is added to the target document, which then goes through the PDF
                // checks below; this is why the type is switched to PDF.
                doc = documentService.attachImage(session, doc, upload, filename, docType);
                docType = DocumentType.PDF;
            }

        } else {

            // A given docid must name a document configured earlier in this session.
            doc = session.getDocument(docid);

            if (doc == null) {
                throw new Exception(messageSource.getMessage("configure.error.missingconfig", new Object[] { docid }));
            }

            // For preconfigured documents the type comes from the file name, not from the content.
            docType = doc.determineDocumentType(filename);
            preconfigured = true;

            // The storage receives the type before the stream is read into it.
            doc.getDocumentStorage().setDocumentType(docType);

            // An aborted upload removes the preconfigured document from the session and deletes
            // it, so a new upload needs a new configuration.
            if (false == uploadHelper.upload(doc.getDocumentStorage(), filename, filesize, stream)) {
                Log.jlog.info("Dokument '" + filename + "' abgebrochen.");
                session.removeDocument(doc);
                doc.delete();
                return null;
            }

            doc.getDocumentStorage().setDocumentType(docType);

            // check if docType can be signed
            // and if its AllowFormEditing was set (by by configure or whether manually set => setup processStep)
            doc.setReadonly(!docType.isCanbesigned());
            // Form editing stays on only for signable types and only when the configuration set it
            // to true or left it null; an explicit false stays false.
            doc.setAllowFormEditing(docType.isCanbesigned()
                    && (doc.getAllowFormEditing() == null || doc.getAllowFormEditing() ? true : false));
            Log.jlog.info("Dokument '" + filename + "' wurde empfangen.");

        }

        // From here on, both PDF uploads and attached images are checked as PDFs.
        if (docType.isPDF()) {

            // The read/write ability of the PDF decides between full configuration, read-only use
            // or rejection.
            ReadWriteAbility ioStatus = biproautoconfig.canReadOrWrite(doc);

            // A PDF that fails type validation is removed and deleted, and the call fails.
            if (doc.validateDocumentType(docType)) {

                // Fresh uploads need a signable type, preconfigured ones must not be read-only,
                // and both must be writable for automatic configuration.
                if (((false == preconfigured && docType.isCanbesigned()) || (true == preconfigured && !doc
                        .isReadonly())) && ioStatus.canWrite()) {

                    // A PDF that cannot be written in append mode is marked so on the document.
                    if (!ioStatus.canWriteInAppendMode()) {
                        doc.setCanWriteInAppendMode(false);
                    }

                    // Signature fields are configured before form fields; a failure in either
                    // removes and deletes the document.
                    try {
                        Log.jlog.info("Starte biPro Autoconfig für '" + filename + "'...");
                        // aktiviert normale signable documents
                        biproautoconfig.autoConfigureBiPRO262Document(doc, session);
                        Log.jlog.info("Starte Formularfeldkonfiguration für '" + filename + "'...");
                        formautoconfig.autoConfigureFormFields(doc);
                        Log.jlog.info("Konfiguration abgeschlossen für '" + filename + "'...");
                    } catch (SignatureReadException oThrown) {
                        // The message key carried by the exception takes precedence over the
                        // generic signature-configuration message.
                        Log.jlog.info("Dokument '" + filename
                                + "' wegen Fehler beim Konfigurieren der Signaturfelder abgebrochen.", oThrown);
                        session.removeDocument(doc);
                        doc.delete();
                        String messageID;
                        messageID = "upload.error.sigconfigfailed";
                        if (oThrown.getMsgIDForReturn() != null) messageID = oThrown.getMsgIDForReturn();
                        throw new IllegalArgumentException(messageSource.getMessage(messageID), oThrown);
                    } catch (Exception oThrown) {
                        // Any other configuration failure maps to the generic configuration
                        // message.
                        Log.jlog.info("Dokument '" + filename + "' wegen Fehler beim Konfigurieren der Felder abgebrochen.",
                                oThrown);
                        session.removeDocument(doc);
                        doc.delete();
                        throw new IllegalArgumentException(messageSource.getMessage("upload.error.configfailed"), oThrown);
                    }
                } else if (ioStatus.canRead()) {
                    // A PDF that is only readable is kept but locked: no form editing and
                    // read-only.
                    doc.setAllowFormEditing(false);
                    doc.setReadonly(true);
                } else {
                    // A PDF that can be neither written nor read is removed and deleted before the
                    // error is thrown.
                    Log.jlog.info("Dokument '" + filename + "'" + messageSource.getMessage("upload.error.notreadable"));
                    session.removeDocument(doc);
                    doc.delete();
                    throw new IllegalArgumentException(messageSource.getMessage("upload.error.notreadable"));
                }
            } else {

                session.removeDocument(doc);
                doc.delete();
                throw new IllegalArgumentException("Dokument beschädigt!");
            }

            // The page count is read only after configuration has finished.
            doc.setNumberOfPages(documentParser.getNumberOfPages(doc));
        } else {

            // Non-PDF results count as one page when they have their own document or the target's
            // stored type is not PDF.
            if (imgInOwnFile || doc == null || !doc.getDocumentStorage().getDocumentType().isPDF()) {
                doc.setNumberOfPages(1);
            }
        }
        // Each finished upload may move the session to "configured" and persist it.
        saveSessionIfNeeded(session);
        return doc;
    }

    /**
     * Once the accessor reports the upload as finished, the step becomes "configured"; under load
     * balancing the session is then also saved, and only in that case.
     */
    protected void saveSessionIfNeeded(Session session) throws SessionNotFoundException {
        if (balancingCookieHelper.isBalancingActive()) {
            Log.jlog.debug("Save session for cluster " + session.getId());
            if (sessionAccessor.uploadFinished(session)) {
                session.setProcessStep("configured");
                sessionAccessor.saveSession(session.getId());
            }
        } else {
            if (sessionAccessor.uploadFinished(session)) {
                session.setProcessStep("configured");
            }
        }
    }

    protected void uploadArchive(HttpServletRequest request, Long filesize, final String filename, Session session,
            String docid, InputStream stream) throws Throwable {

        // The store directory is created if needed, because the temporary file must be placed
        // inside it.
        this.storedirectory.mkdirs();
        // The temporary name begins with "upload_" plus the file name, and the platform adds a
        // unique part before ".tmp.zip".
        File tempfile = File.createTempFile("upload_" + filename, ".tmp.zip", this.storedirectory);

        session.touch();

        // An abort during reading deletes the temporary file; the progress sizes are ignored.
        byte[] data = uploadHelper.upload(filename, filesize, stream, new ProgressHandler() {
            public void abort() throws DocumentStoreException {
                tempfile.delete();
            }

            public void setUploadedSize(long sum) {
            }
        });

        // The whole archive is written to disk first, because the unpacker works on a file rather
        // than a stream.
        FileOutputStream output = new FileOutputStream(tempfile);
        IOUtils.write(data, output);
        output.close();

        // The unpacker calls this creator for each document it adds, so every new document is
        // created through the session accessor.
        int pdfcount = this.getUnpacker().unpackArchive(session, tempfile, new IDocumentCreator() {
            public Document createDocument(Session session) throws DocumentStoreException {
                return getBaseservice().getSessionAccessor().createDocument(session);
            }
        });

        // An archive without any PDF is rejected with the invalid-extension message.
        if (pdfcount <= 0) {
            throw new DocumentStoreException(messageSource.getMessage("upload.error.invalidextension"));
        }
        // Archives finish the same way as single documents.
        saveSessionIfNeeded(session);
    }


    /**
     * Reads the uploaded file as text with the platform's default charset and stores it as the
     * session's summary; any failure, including a missing file, is rethrown wrapped under the
     * message "error".
     */
    @DocumentedType(value = "Lädt die Summary in eine bereits konfigurierte Session", publicapi = true)
    @RequestMapping(value = "/uploadsummary", method = { RequestMethod.GET,
            RequestMethod.POST }, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.TEXT_HTML_VALUE)
    @ResponseStatus(value=HttpStatus.OK, reason="{\"success\":\"Dokument erfolgreich empfangen\"}")
    @Secured({ "CONTENT_OWNER" })
    public void uploadsummary(@RequestParam(value = "sessionid") Session session,
            @RequestParam(value = "foruser", required = false) String foruser,
            @RequestParam(value = "file") MultipartFile file, MultipartHttpServletRequest request) throws Exception {
        try {
            if (file == null) {
                throw new DocumentStoreException(messageSource.getMessage("upload.error.missingfile"));
            }
            // The file is read in chunks of up to this many characters until the reader reports no
            // more data.
            char data[] = new char[10000];

            InputStreamReader reader = new InputStreamReader(file.getInputStream());
            StringBuffer summary = new StringBuffer();
            int read = 0;
            while ((read = reader.read(data)) > 0) {
                summary.append(data, 0, read);
            }
            session.setSummary(summary.toString());
        } catch (Exception e) {
            throw new Exception("error", e);
        }
    }

    /**
     * Replaces the "#sessionid#" placeholder in the client callback URL with the session id, sets
     * the "close" step and, under load balancing, saves the session before redirecting.
     */
    @DocumentedType("Erzeugt einen Redirect zur CallBack URL")
    @RequestMapping(value = "/closesession", method = { RequestMethod.GET, RequestMethod.POST }, produces = MediaType.TEXT_HTML_VALUE)
    @Secured({ "CONTENT_OWNER" })
    public RedirectView closesession(@NotEmpty @RequestParam(value = "sessionid") Session session,
            HttpServletRequest request) throws Exception {
        Log.jlog.info("Close Session '" + session.getId() + "'");
        String callbackURL = getBaseservice().getClientCallbackUrl(session, request);
        callbackURL = callbackURL.replaceAll("#sessionid#", session.getId());
        session.setProcessStep("close");
        if (balancingCookieHelper.isBalancingActive()) {
            Log.jlog.debug("Persist session for cluster " + session.getId());
            sessionAccessor.saveSession(session.getId());
        }

        Log.jlog.debug("callbackURL " + callbackURL);

        return new RedirectView(callbackURL, isCallBackRelative(callbackURL));
    }

    /**
     * A URL starting with "." or "/" is passed to RedirectView as context-relative; anything else,
     * null included, is not.
     */
    protected boolean isCallBackRelative(String callbackURL) {
        return callbackURL!=null && (callbackURL.startsWith(".") || callbackURL.startsWith("/")) ;
    }

    @DocumentedType("Löst einen Redirect zur CallBack URL aus. Weiterhin wird setSucessfullyCompleted auf true gesetz sofern unterschrieben wurde.")
    @RequestMapping(value = "/beenden", method = { RequestMethod.GET, RequestMethod.POST }, produces = MediaType.TEXT_HTML_VALUE)
    @Secured({ "CONTENT_OWNER" })
    public RedirectView sessionbeenden(@NotEmpty @RequestParam(value = "sessionid") Session session, HttpServletRequest request) throws Exception {

        Log.jlog.info("Beende Session '" + session.getId() + "'");
        unpair(session);
        // Evaluated before touch and before any state change in this method.
        boolean allDocumentsFinished = session.allDocumentsFinished();
        session.touch();

        session.setSucessfullyCompleted(allDocumentsFinished);

        session.setProcessStep("beenden");
        
        String callbackURL = session.getCallbackURLFertigstellen();

        if (balancingCookieHelper.isBalancingActive()) {
            Log.jlog.debug("Persist session for cluster " + session.getId());
            sessionAccessor.saveSession(session.getId());
        }
        
        // ServerSide Callback um mitzuteilen das der Vorgang abgeschlossen wurde.
        if (allDocumentsFinished) {
            // Reports the finished process to the server-side callback URL resolved for this
            // session and request.
            String serverSideCallBackURL = getBaseservice().getServerSideCallbackUrl(session, request);
            serverSideCallback.doCallback(session.getId(), serverSideCallBackURL, ServerSideCallBackEventIDs.VORGANGABGESCHLOSSEN);
        }

        Log.jlog.debug("callbackURL " + callbackURL );
        return new RedirectView(callbackURL, isCallBackRelative(callbackURL));
    }

    @DocumentedType("Löst einen Redirect zur CallBack URL aus. Weiterhin wird setSucessfullyCompleted wird auf false gesetz.")
    @RequestMapping(value = "/fertig", method = { RequestMethod.GET, RequestMethod.POST }, produces = MediaType.TEXT_HTML_VALUE)
    @Secured({ "CONTENT_OWNER" })
    public RedirectView sessionabbrechen(@NotEmpty @RequestParam(value = "sessionid") Session session, HttpServletRequest request) throws Exception {
        // Holds the session's semaphore for the whole cancellation and reloads the session by id,
        // so the steps below work on the base service's current instance.
        synchronized (baseservice.getSemaphore(session.getId())) {
            session = baseservice.getSession(session.getId());   
            Log.jlog.info("Fertig mit Session '" + session.getId() + "'");
            unpair(session);
                        
            session.setProcessStep("abbrechen");
            // A cancelled session is never marked successfully completed, whatever its documents'
            // state.
            session.setSucessfullyCompleted(false);
                        
            if (balancingCookieHelper.isBalancingActive()) {
                Log.jlog.debug("Persist session for cluster " + session.getId());
                sessionAccessor.saveSession(session.getId());
            }

            String callbackURL = null;
            AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();

            // An extern user without single sign-on is sent to the extern summary page, for
            // example base URL B gives B/extern/summary?sessionid=S with S taken from the user's
            // token; everyone else gets the client callback URL.
            if (externUSER != null && !externUSER.getExternTokenData().getSingleSignOnEnabled()) {
                // externer Benutzer ohne Single-Sign-On: zur Zusammenfassung weiterleiten
                baseservice.trySettingBaseUrl(request);
                String uri = UriComponentsBuilder.fromUriString(getBaseservice().getBaseURL() + "/extern/summary")
                        .queryParam("sessionid", externUSER.getExternTokenData().getSessionid()).build().toString();
                callbackURL = uri;
            } else {
                callbackURL = getBaseservice().getClientCallbackUrl(session, request);
            }
            Log.jlog.debug("callbackURL " + callbackURL);
            return new RedirectView(callbackURL, isCallBackRelative(callbackURL));
        }
    }
    
    /**
     * A temporary adviser pairing removes every mobile of the session owner. A single-user session
     * then drops all temporary mobiles of the session; a multi-user session drops only those of
     * the current extern user, and nothing when there is none.
     */
    protected void unpair(Session session) {
        
        AutenticatedExternUser externUSER = baseservice.getSecurityInfo().getExternUSER();
        
        SessionConfigMutable sessionConfig = session.getSessionConfigMutable();
        if(BooleanUtils.isTrue(sessionConfig.getBeraterPairingTemporary())) {
            userAccessor.removeAllMobiles(session.getUser());
        }
        
        if (false == session.isMultipleUsers()) {
            Log.jlog.debug("Mobile de-pairing ExternUser.");
            getPairingStore().unpairTemporaryMobiles(session.getId());
        } else if ( externUSER != null) {
            String userid = externUSER.getExternTokenData().getUserid();
            if (getPairingStore().unpairTemporaryMobilesforUser(userid, session.getId())) {
                Log.jlog.debug( "Mobile unpaired for ExternUser: " + userid);
            } else {
                Log.jlog.debug( "NOTHING unpaired for ExternUser: " + userid);
            }
        }else{
            Log.jlog.debug( "NOTHING UNPAIRED!!! NO ExternUser found");
        }
    }

    @DocumentedType("Löst einen Redirect zur CallBack URL aus. Die Session wird nicht gelöscht!")
    @RequestMapping(value = "/failureredirect", method = { RequestMethod.GET, RequestMethod.POST }, produces = MediaType.TEXT_HTML_VALUE)
    @Secured({ "CONTENT_OWNER" })
    public RedirectView redirectonfailure(@RequestParam(value = "sessionid", required = false) Session session, HttpServletRequest request) {
        // Touches the session and redirects to the client callback URL without changing the
        // process step.
        session.touch();
        Log.jlog.warn("Failure redirect");
        String callbackUrl = getBaseservice().getClientCallbackUrl(session, request);
        return new RedirectView(callbackUrl, isCallBackRelative(callbackUrl));
    }

    @Deprecated
    @DocumentedType(value = "Die Session wird aus dem Speicher entfernt und nicht vorher persistiert.", publicapi = true)
    @RequestMapping(value = "/deletesession", method = { RequestMethod.GET, RequestMethod.POST }, produces = MediaType.TEXT_HTML_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({ "CONTENT_OWNER" })
    public void deletesession(@RequestParam(value = "sessionid") Session session) throws Exception{
        Log.jlog.warn("The method to delete sessions from memory is deprecated and will be removed in future releases!");
    }

    @DocumentedType(value = "Die Session wird resettet, d.h. alle Unterschriften und gelesen stati werden zurückgesetzt.", publicapi = true)
    @RequestMapping(value = "/restartsession", method = { RequestMethod.GET, RequestMethod.POST }, produces = MediaType.TEXT_HTML_VALUE)
    @Secured({ "CONTENT_OWNER" })
    public RedirectView restartsession(@RequestParam(value = "sessionid") Session session) throws Exception {
        Log.jlog.info("Restart Session '" + session.getId() + "'");
        try{
            getBaseservice().getSessionAccessor().resetSession(session);
        } catch(Exception e) {
        }
        return new RedirectView("/index?sessionid="+session.getId(), true);
    }

    /** Signaturen löschen für alle Dokumente in einer Session, wenn docid nicht angegeben oder unbekannt ist,
    sonst nur für das angegebene Dokument */
    @DocumentedType(value = "Die Signaturen in allen Dokumenten einer Session werden zurückgesetzt.", publicapi = true)
    @RequestMapping(value = "/resetsignatures", method = { RequestMethod.GET,
            RequestMethod.POST }, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @Secured({ "CONTENT_OWNER" })
    public JSONResult resetSignatures(@RequestParam(value = "sessionid") Session session, @RequestParam(value = "docid", required = false) String docid) throws Exception {
        Log.jlog.info("Resetting all signatures for session '" + session.getId()+"'");
        // The handed-over mark is cleared in both cases; for example, an unknown docid resets the
        // signatures of every document.
        session.setSessionAusgehaendigtOriginal(false);
        if(docid!=null && session.getDocument(docid) != null) {
            Log.jlog.info("Resetting all signatures for doc '" + docid +"'");
            session.getDocument(docid).clearSignatures();
        }
        else
        {
            Log.jlog.info("Resetting all signatures for session '" + session.getId()+"'");
            session.deleteAllSignatures();
        }
        JSONBasicResult ret = new JSONBasicResult();
        ret.setError(0);
        ret.setMessage("OK");
        return ret;
    }

    @DocumentedType(value = "Als gelöscht markierte Sessions ALLER user endgültig löschen. Kann nur vom Controller ausgelöst werden.", publicapi = true)
    @RequestMapping(value = "/cleanupdb", method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE }, produces = MediaType.TEXT_HTML_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({ "ROLE_INSIGN_CONTROLLER" })
    public void cleanUpDB() {
        // Each session returned as deleted is removed from the session store by its id.
        Collection<SessionInfo> list = getBaseservice().getSessionAccessor().findDeletedSessions(null);
        for (SessionInfo entry : list) {
            getBaseservice().getSessionAccessor().removeFromSessionStore(entry.getSessionid());
        }
    }

    @DocumentedType(value = "Löscht einen User und alle seine Sessions eindgültig aus der Datenbank.", publicapi = true)
    @RequestMapping(value = "/deleteuser", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE }, produces = MediaType.TEXT_HTML_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({ "ROLE_INSIGN_CONTROLLER" })
    public void deleteUserAndSessions(@RequestParam(value = "user") String userid) {
        // In-memory sessions are dropped first, then the user's mobiles, and the database records
        // last.
        getBaseservice().getSessionAccessor().getSessionStore().removeUserSessions(userid);
        // löscht alle Mobiles für einen User
        getUserAccessor().removeAllMobiles(userid);
        // User und seine Sessions aus der Datenbank löschen
        getBaseservice().getSessionAccessor().deleteUserAndSessions(userid);
    }

    @DocumentedType(value = "Löscht ein bestehendes Dokument, sofern dieses löschbar ist", publicapi = true)
    @RequestMapping(value = "/deletedocument", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE }, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ResponseBody
    @Secured({ "CONTENT_OWNER" })
    public JSONBasicResult deletedocument(@RequestParam(value = "sessionid") Session session, @RequestParam(value = "docid") String docid) throws Exception {

        // Only documents marked as deletable by the user are removed; others raise an
        // AccessException with the message key "document.error.delete".
        Document document = session.getDocument(docid);
        if(document.isMaybedeletedbyuser()) {
            session.removeDocument(document);
            JSONBasicResult ret = new JSONBasicResult();
            ret.setError(0);
            ret.setMessage("OK");
            return ret;
        }
        else
            throw new AccessException("document.error.delete");
    }

    @DocumentedType(publicapi=true, value="Liefert die Version der inSign installation")
    @RequestMapping(value = "/get/version", method = {RequestMethod.POST, RequestMethod.GET}, produces = {MediaType.TEXT_PLAIN_VALUE})
    @ResponseBody
    @Secured({ "ROLE_INSIGN_CONTROLLER" })
    public String getVersion() throws Exception {
        // Reads the implementation version from the manifest of the package holding Version;
        // outside a packaged build there is none and the fixed fallback text is returned.
        String implementationVersion = Version.class.getPackage().getImplementationVersion();
        if(implementationVersion==null)
            implementationVersion="no-build-version";
        return implementationVersion;
    }

    /*
    Exception-Handler dieses Controllers, delegiert an den BaseService.
    */
    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception {
        // Every exception thrown by a handler of this controller is passed on, so the base service
        // writes the error response.
        getBaseservice().handleExceptions(request, response, exp);
    }

    public static Logger getLogger() {
        // Shares the same logger that every method of this controller writes to.
        return Log.jlog;
    }
    
    /**
     * Looks only at fields declared by the instance's own class, not inherited ones, and writes
     * the first name match with access checks turned off. Returns true when written and false when
     * no field matches or the write throws, for example for a value of the wrong type; on false
     * the caller tries the GUI map and then the additional values.
     */
    private boolean setFieldValue(Object instance, String fieldName, Object value) {
        try {
            for(Field f : instance.getClass().getDeclaredFields()){
                if (f.getName().equals(fieldName)) {
                    f.setAccessible(true);
                    f.set(instance, value);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.jlog.error(e.getMessage());
            return false;
        }
        
        return false;
    }
    
    private Map<String, Object> getMapFromFields(Object instance) {
        // Reads every declared field, static ones included, except byte arrays; if reading fails
        // part way, the fields collected up to then are returned.
        Map<String, Object> map = new HashMap<>();
        try {
            for (Field f : instance.getClass().getDeclaredFields()) {
                  if (f.getType() != byte[].class) {
                      f.setAccessible(true);
                      map.put(f.getName(), f.get(instance));
                  }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.jlog.error(e.getMessage());
            return map;
        }
        
        return map;
    }
    
    public void setClientTypeRequestMapper( ClientTypeRequestMapper clientTypeRequestMapper ) {
        this.clientTypeRequestMapper = clientTypeRequestMapper;
    }
    
    public ClientTypeRequestMapper getClientTypeRequestMapper() {
        return clientTypeRequestMapper;
    }

    public void setDocumentParser( DocumentParser documentParser ) {
        this.documentParser = documentParser;
    }
    
    public DocumentParser getDocumentParser() {
        return documentParser;
    }

    public void setUserAccessor( UserAccessor userAccessor ) {
        this.userAccessor = userAccessor;
    }
    
    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setSessionAccessor( SessionAccessor sessionAccessor ) {
        this.sessionAccessor = sessionAccessor;
    }
    
    public SessionAccessor getSessionAccessor() {
        return sessionAccessor;
    }

    public void setMessageSource( IS2MessageSource messageSource ) {
        this.messageSource = messageSource;
    }
    
    public IS2MessageSource getMessageSource() {
        return messageSource;
    }

    public void setDocumentAccessor( DocumentAccessor documentAccessor ) {
        this.documentAccessor = documentAccessor;
    }
    
    public DocumentAccessor getDocumentAccessor() {
        return documentAccessor;
    }

    public void setBaseservice( InSignBaseService baseservice ) {
        this.baseservice = baseservice;
    }
    
    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    public void setUnpacker( ArchiveUnpacker unpacker ) {
        this.unpacker = unpacker;
    }
    
    public ArchiveUnpacker getUnpacker() {
        return unpacker;
    }

    public void setBiproautoconfig( BiPROAutoConfigure biproautoconfig ) {
        this.biproautoconfig = biproautoconfig;
    }
    
    public BiPROAutoConfigure getBiproautoconfig() {
        return biproautoconfig;
    }

    public void setFormautoconfig( FormFieldsAutoConfigure formautoconfig ) {
        this.formautoconfig = formautoconfig;
    }
    
    public FormFieldsAutoConfigure getFormautoconfig() {
        return formautoconfig;
    }

    public void setUploadHelper( UploadHelper uploadHelper ) {
        this.uploadHelper = uploadHelper;
    }
    
    public UploadHelper getUploadHelper() {
        return uploadHelper;
    }

    public void setDocumentTypeDetector( DocumentTypeDetector documentTypeDetector ) {
        this.documentTypeDetector = documentTypeDetector;
    }
    
    public DocumentTypeDetector getDocumentTypeDetector() {
        return documentTypeDetector;
    }    
    
    /**
     * Default for a session's extern flag when the configure request omits it.
     */
    public boolean isExternEnabled() {
        return externEnabled;
    }

    /**
     * Changes the extern default for sessions configured afterwards; existing sessions keep their
     * own flag.
     */
    public void setExternEnabled(boolean externEnabled) {
        this.externEnabled = externEnabled;
    }
    
    public boolean isAllowDocumentsAfterConfiguration() {
		return allowDocumentsAfterConfiguration;
	}
    
    /**
     * Changes whether controllers may upload documents that were not named in the session call.
     */
    public void setAllowDocumentsAfterConfiguration(boolean allowDocumentsAfterConfiguration) {
		this.allowDocumentsAfterConfiguration = allowDocumentsAfterConfiguration;
	}
    
    public void setServerSideCallback(ServerSideCallback serverSideCallback) {
        this.serverSideCallback = serverSideCallback;
    }

    public ServerSideCallback getServerSideCallback() {
        return serverSideCallback;
    }    
    
    public void setPairingStore(PairingStore pairingStore) {
        this.pairingStore = pairingStore;
    }

    public PairingStore getPairingStore() {
        return pairingStore;
    }
    
    public AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }
    
    public void setDocumentService( InSignDocumentService documentService ) {
        this.documentService = documentService;
    }
    
    public InSignDocumentService getDocumentService() {
        return documentService;
    }

    /**
     * A null validator skips the external validation step in configuredocuments.
     */
    public void setConfigureSessionValidator(IConfigureSessionValidator configureSessionValidator) {
        this.configureSessionValidator = configureSessionValidator;
    }

    
}
