/*
 * Exposes the /get endpoints of a Spring MVC controller that read the state of signing sessions
 * and their documents, and that make a few small changes to them: display names and hand-over
 * records. Many handlers take a Session bound from the sessionid request parameter. They lock on
 * the semaphore object that baseservice returns for its id, reload the session from the session
 * accessor, and fill a JSON/XML result whose error is 0 and message OK on success. Document
 * listings share getDocumentInfo and getRatios, and session lists share getVorgangList. Downloads
 * stream a ZIP archive, the stored original or the sign engine's output straight into the servlet
 * response. Exceptions from any handler go to handleExceptions, which passes them to the base
 * service.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.dbmigration.DatabaseMigration;
import de.is2.sign.engine.DocumentParser;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.bipro.SignMetaDataEncryptorBIPRO262;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.security.AccessException;
import de.is2.sign.service.annotation.AnnotationProcessor;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.StatusData;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.model.accessor.MailDataFactory;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONAushaendigungResult;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONCheckStatusResult;
import de.is2.sign.service.rest.json.JSONClientInfo;
import de.is2.sign.service.rest.json.JSONDelivery;
import de.is2.sign.service.rest.json.JSONDocumentData;
import de.is2.sign.service.rest.json.JSONDocumentInfo;
import de.is2.sign.service.rest.json.JSONDocumentRef;
import de.is2.sign.service.rest.json.JSONPageRatio;
import de.is2.sign.service.rest.json.JSONProgressResult;
import de.is2.sign.service.rest.json.JSONSessionData;
import de.is2.sign.service.rest.json.JSONSessionDisplay;
import de.is2.sign.service.rest.json.JSONSessionInfoResult;
import de.is2.sign.service.rest.json.JSONSessionStatusResult;
import de.is2.sign.service.rest.json.JSONSessionsResult;
import de.is2.sign.service.rest.json.JSONSignatureFieldStatus;
import de.is2.sign.service.rest.json.JSONSummaryResult;
import de.is2.sign.service.rest.json.JSONTransaktionsnummerResult;
import de.is2.sign.service.rest.json.JSONUserID;
import de.is2.sign.util.BalancingCookieHelper;
import de.is2.sign.util.Base64;
import de.is2.sign.util.IOUtil;
import de.is2.sign.utils.KeystoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.dozer.DozerBeanMapper;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Stellt Restful-JSON-APIs bereit um Informationen zu einer Session auszulesen und darauf
 * Aktionen ausführen zu können.
 *
 */
@Controller
@RequestMapping("/get")
public class InSignService {

    /**
     * Resolves a session's user id into a user record; here it is read only for the full name
     * shown with session lists and document data.
     */
    @Autowired
    @Qualifier("userAccessor")
    protected UserAccessor userAccessor;

    /**
     * Builds the ZIP archive that downloadDocuments streams to the client.
     */
    @Autowired
    @Qualifier("inSignDocumentService")
    private InSignDocumentService documentService;

    @Autowired
    @Qualifier("documentAccessor")
    protected DocumentAccessor documentAccessor;

    /**
     * Computes per-page ratios of PDF documents for getRatios when no ratios are cached on the
     * document yet.
     */
    @Autowired
    @Qualifier("documentParser")
    protected DocumentParser documentParser;

    @Autowired
    private DozerBeanMapper dozerBeanMapper;

    /**
     * Central helper used by most endpoints: request and result validation, per-session lock
     * objects, the session accessor, the accounting adapter, a Dozer mapper and exception
     * handling.
     */
    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @Autowired
    @Qualifier("typeIconMapper")
    private TypeIconMapper typeIconMapper;

    /**
     * Reports whether cluster balancing is active; when it is, setDisplay and aushaendigen persist
     * their changes through the session accessor immediately.
     */
    @Autowired
    private BalancingCookieHelper balancingCookieHelper;

    /**
     * Supplies the encryption certificate whose public key is returned as single-line PEM with
     * document data.
     */
    @Autowired
    @Qualifier("signMetaDataEncryptorBIPRO262")
    private SignMetaDataEncryptorBIPRO262 encryptor;

    @Autowired
    @Qualifier("keystoreUtils")
    private KeystoreUtils keyutils;

    @Value("${image.thumbnail.qualityscale}")
    private Float thumbnail_qualityscale;

    /**
     * When true, getDocument names the download after the document's display name, otherwise after
     * the uploaded file name.
     */
    @Value("${mail.usedocumentdisplayname}")
    private boolean useDisplayName;

    /**
     * Disposition type written before ;filename= in getDocument's content-disposition header; with
     * the value inline and the file name Antrag.pdf the header reads inline;filename="Antrag.pdf".
     */
    @Value("${document.contentdisposition}")
    private String documentContentDisposition;

    /**
     * Collects the annotations added to getDocumentInfo output when includeAnnotations is set.
     */
    @Autowired
    @Qualifier("annotationProcessor")
    private AnnotationProcessor annotationProcessor;

    /**
     * Produces the processed document stream for getDocument when originalfile is false.
     */
    @Autowired
    @Qualifier("signEngine")
    protected ISignEngine signengine;

    /**
     * Creates the formatter that turns created and modified dates into relative labels such as the
     * "Heute" shown in session lists.
     */
    @Autowired
    @Qualifier("readableDateFormatterFactory")
    private ReadableDateFormatterFactory readableDateFormatterFactory;

    /**
     * Detects the MIME type that getDocument sends as Content-Type, from the document's content.
     */
    @Autowired
    @Qualifier("documentTypeDetector")
    private DocumentTypeDetector documentTypeDetector;

    /**
     * Provides the cached database version and the application version included in document data
     * responses.
     */
    @Autowired
    @Qualifier("databaseMigration")
    DatabaseMigration migrator;

    @Autowired
    @Qualifier("inSignExternalPropertiesParser")
    private InSignExternalPropertiesParser externalPropertiesParser;

    /**
     * Supplies default texts: the date and time patterns for session lists built without a
     * session, and the standard must-be-read text.
     */
    @Autowired
    @Qualifier("is2MessageSource")
    protected IS2MessageSource messageSource;

    /**
     * Rebuilds a session's mail data after setDisplay has changed its names.
     */
    @Autowired
    @Qualifier("mailDataFactory")
    private transient MailDataFactory mailDataFactory;

    /**
     * Runs once after injection and logs the absolute path of the working directory, against which
     * relative file paths of the process resolve.
     */
    @PostConstruct
    protected void logPropertiesLocations() {
        Log.jlog.info("The current directory is: "+new File(".").getAbsolutePath());
    }
    
    /**
     * Binder für Datumsfelder im Format dd.MM.yyyy.
     */
    @InitBinder
    public void initBinder(WebDataBinder binder) {
        // Date request values are parsed as day.month.four-digit-year, for example 05.03.2021.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        // Passing false as allowEmpty makes an empty date string fail binding instead of becoming
        // null.
        binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, false));
    }

    /**
     * Gibt den Fortschritt eines bestimmten Dokuments aus.
     * <p>
     *
     * <h2>Request</h2>
     * POST URL: {@code /insign/get.documentprogress}
     * 
     * <h2>Angaben</h2>
     * <ul>
     * <li> sessionid Session-ID, z.B. "webapp.is2sign-xxx-xxx"</li>
     * <li> docid Dokument-Id, z.B. "363EC56A-32B8-4825-9F61-15590DE8A333"</li>
     * </ul>
     * 
     * 
     * <h2>Return JSON</h2>
     * Beispiel mit progressprecent = 80%
     * <code>
     * {
     * error: 0,
     * message: "OK",
     * progressprecent: 80
     * }
     * </code>
     * <p>
     * 
     * 
     * @param docref
     *            Verweis auf Session und Dokument
     * 
     * @return Fortschritt des Dokuments
     * @throws Exception
     */
    @DocumentedType("Dokumentprogress mit ID zurückgeben (wählbar ob das original oder das signierte)")
    @ResponseBody
    @RequestMapping(value = "/documentprogress", method = RequestMethod.POST, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @Secured("CONTENT_OWNER")
    public JSONProgressResult getDocumentProgress(@RequestBody JSONDocumentRef docref) throws Exception {

        JSONProgressResult ret;
        // validate checks the incoming reference and returns a new instance of the requested
        // result class; a non-zero error means the request was rejected, and that result is
        // returned as is without any document being looked up.
        ret = (JSONProgressResult) this.getBaseservice().validate(docref, JSONProgressResult.class);
        if (ret.getError() != 0) {
            return ret;
        }
        // The document is looked up by session id and document id through the session accessor;
        // the reported progress is whatever the document's storage returns.
        Document document = this.getDocumentAccessor().getDocument(this.getBaseservice().getSessionAccessor(), docref.getSessionid(), docref.getDocid());
        ret.setProgressprecent(document.getDocumentStorage().getProgress());

        // The filled result goes through validate as well before it is sent.
        this.getBaseservice().validate(ret);
        return ret;
    }

    /**
     * Gibt die HTML-Zusammenfassung der Session aus, sofern vorhanden.
     * 
     * @param session
     * @param resp
     * @throws Exception 
     */
    @DocumentedType("Übersichtsdokument")
    @RequestMapping(value = "/summary" , method = RequestMethod.GET, produces = MediaType.TEXT_HTML_VALUE)
    @Secured("CONTENT_OWNER")
    public void getSummary(@NotEmpty @RequestParam(value = "sessionid") Session session,
            HttpServletResponse resp) throws Exception {
        // Locks on the per-session semaphore object and then reloads the session, so the summary
        // is read from the instance the accessor holds rather than from the one bound from the
        // request parameter.
        synchronized( baseservice.getSemaphore(session.getId())) {
            session = baseservice.getSessionAccessor().getSession( session.getId() );
            String summary = session.getSummary();
            // A missing or empty summary writes nothing, leaving the response without a body.
            if(summary != null && summary.length() > 0) {
                resp.setContentType(MediaType.TEXT_HTML_VALUE);
                resp.getOutputStream().write(summary.getBytes());
                resp.flushBuffer();
            }   
        }
    }
    
    /**
     * Gibt Informationen zu den Sessions des Benutzers aus<br>
     * <p>
     * 
     * <h2>Request</h2>
     * POST URL: {@code /insign/get.sessions}
     * <h2>Return JSON</h2>
     * 
     * <code>
     * {
     *     "FullName": "User X",
     *     "error": 0,
     *     "message": "OK",
     *     "sessions": [
     *         {
     *             "created": "Heute",
     *             "createdTimestamp": 1416413835000,
     *             "displayname": "Signaturtest Demo",
     *             "finished": false,
     *             "id": "webapp.is2sign-1416408329189-64b61b1c-8ce2-482c-906f-c22b2b64e504",
     *             "modified": "Heute",
     *             "modifiedTimestamp": 1416413835000
     *         }, *         {
     *             "created": "Heute",
     *             "createdTimestamp": 1416413835000,
     *             "displayname": "Signaturtest Key",
     *             "finished": false,
     *             "id": "webapp.is2sign-1416160882615-d83bf1bb-6c8a-4b79-af15-cd03c7638876",
     *             "modified": "Heute",
     *             "modifiedTimestamp": 1416413835000
     *         }
     *  
     *     ]
     * }
     * </code>
     * 
     * @param session Session-Objekt
     * @param locale Locale für die Datums- und Zeitformate
     * @return Sessioninformationen
     */
    @DocumentedType(
            value="Liste aller Vorgänge",
            publicapi=false)
    @ResponseBody
    @RequestMapping(value="/sessions", method={ RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @Secured({"CONTENT_OWNER","CONTENT_DENIE_CUSTOMER"})
    public JSONSessionsResult getSessions( @NotEmpty @RequestParam(value = "sessionid") Session session, Locale locale) throws Exception {

        // The session list is built before the lock is taken; only reloading the session and
        // reading the owner's full name happen under the lock.
        JSONSessionsResult output = getVorgangList(session, locale);

        synchronized (baseservice.getSemaphore(session.getId())) {
            session = baseservice.getSessionAccessor().getSession(session.getId());
            // The full name is that of the session's owner, the same user whose sessions
            // getVorgangList listed.
            output.setFullName(userAccessor.getUser(session.getUser()).getFullName());
        }

        output.setError(0);
        output.setMessage("OK");
        this.getBaseservice().validate(output);
        return output;
    }
    
    /**
     * Gibt Informationen zu den Sessions des Benutzers aus<br>
     * <p>
     * 
     * <h2>Request</h2>
     * POST URL: {@code /insign/get.usersessions?user=XXX}
     * <h2>Return JSON</h2>
     * 
     * <code>
     * {
     *     "error": 0,
     *     "message": "OK",
     *     "sessions": [
     *         {
     *             "created": "Heute",
     *             "createdTimestamp": 1416413835000,
     *             "displayname": "Signaturtest Demo",
     *             "finished": false,
     *             "id": "webapp.is2sign-1416408329189-64b61b1c-8ce2-482c-906f-c22b2b64e504",
     *             "modified": "Heute",
     *             "modifiedTimestamp": 1416413835000
     *         }, *         {
     *             "created": "Heute",
     *             "createdTimestamp": 1416413835000,
     *             "displayname": "Signaturtest Key",
     *             "finished": false,
     *             "id": "webapp.is2sign-1416160882615-d83bf1bb-6c8a-4b79-af15-cd03c7638876",
     *             "modified": "Heute",
     *             "modifiedTimestamp": 1416413835000
     *         }
     *  
     *     ]
     * }
     * </code>
     * 
     * @param user User, zu dem die Vorgänge ausgegeben werden
     * @param locale Locale der Anfrage
     * @return Sessioninformationen
     */
    @DocumentedType(
            value="Liste aller Vorgänge zu einem User.",
            publicapi=true)
    @ResponseBody
    @RequestMapping(value="/usersessions", method={ RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @Secured("ROLE_INSIGN_CONTROLLER")
    public JSONSessionsResult getSessions( 
            @NotEmpty @RequestParam(value = "user") 
            @DocumentedType("User zu dem alle Vorgänge ausgegeben werden sollen.")
            String user, 
            Locale locale ) throws Exception {

        // No session is passed, so getVorgangList takes its date and time patterns from the
        // message source instead of a session configuration.
        JSONSessionsResult output = getVorgangList(null, user, locale);
        output.setError(0);
        output.setMessage("OK");
        this.getBaseservice().validate(output);
        return output;
    }
    
    /**
     * Finds the owner of a session id. The session store is asked first, and only when it holds no
     * such session is the owner read from the database.
     */
    @DocumentedType(
            value="User zu einer Session ermitteln",
            publicapi=true)
    @ResponseBody
    @RequestMapping(value="/sessionowner", method={ RequestMethod.GET, RequestMethod.POST }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @Secured("ROLE_INSIGN_CONTROLLER")
    public JSONUserID getUserForSessions( @NotEmpty @RequestParam(value = "sessionid") String sessionid ) throws Exception {
        JSONUserID json = new JSONUserID();
        // The store lookup only covers sessions held in the session store; a null here sends the
        // lookup on to the database.
        Session session = this.getBaseservice().getSessionAccessor().getSessionStore().getSession( sessionid );
        
        json.setMessage("OK");
        json.setError(0);
        if(session != null) {
            json.setUserID( session.getUser() );
        } else {
            final String sessionOwnerFromDB = this.getBaseservice().getSessionAccessor().getSessionOwnerFromDB( sessionid );
            if(sessionOwnerFromDB != null) {
                json.setUserID(sessionOwnerFromDB);
            } else {
                // Neither source knows the id, so the result carries error 1 and no user id; both
                // cases where an owner is found return error 0.
                json.setMessage("Keinen User zu SessionID gefunden.");
                json.setError(1);   
            }
        }
        
        return json;
    }
    
    /**
     * Sendet alle Dokumente aus der Session in eine ZIP-Datei eingepackt.
     * 
     * @param sessionload
     * @param resp
     * @throws Exception 
     */
    
    @DocumentedType(
            value="Alle Dokumente gepackt in einer ZIP-Datei bekommen",
            publicapi=true)
    @RequestMapping( value = "/documents/download", method = { RequestMethod.GET, RequestMethod.POST })
    @Secured("CONTENT_OWNER")
    public void downloadDocuments(@RequestParam(value = "sessionid") SessionLoadable sessionload, 
            @RequestParam(value = "type", required=false) String downloadtype,
            @RequestParam(value = "mustberead", required=false) boolean mustberead,
            @RequestParam(value = "idVorgangsverwaltung", required=false) SessionAuthorizing authorizingSession,
            HttpServletResponse resp) throws Exception {

        // The session is fetched once to learn its id for the lock, then fetched again inside the
        // lock, so the documents chosen below reflect the state seen under the lock.
        Session session = sessionload.getSession();
        
        synchronized (baseservice.getSemaphore(session.getId())) {
            
            session = sessionload.getSession();
            
            Collection<Document> filteredDocs;
            if (mustberead) {
                // select only documents that must be read
                filteredDocs = new ArrayList<Document>();
                for (Document doc :  session.getDocumentList()) {
                    if (doc.isMustberead()) {
                        filteredDocs.add(doc);
                    }
                }
            } else {
                // select all documents
                filteredDocs = session.getDocumentList();
            }
            // Biometric data are embedded as the session's sign engine configuration specifies;
            // the last argument is true only when type equals form, ignoring case, and a missing
            // type gives false.
            ZipFile zippedDocs = getDocumentService().getDocumentsZipped(session, filteredDocs, session.getSignEngineConfig().isEmbedBiometricData(), "", "", true, (downloadtype!=null&&downloadtype.equalsIgnoreCase("form")));
    
            Date dt = new Date();
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH.mm");
    
            // The name joins display name and customer. Name Vertrag with customer Meier gives
            // "Vertrag - Meier ", customer Meier alone gives "Meier ", and both empty give
            // "Dokumente ". The timestamp as dd.MM.yyyy HH.mm and then ".zip" follow.
            String filename = (session.getDisplayname().equals("") ? "" : session.getDisplayname() + " ");
            filename += (session.getDisplaycustomer().equals("") ? "" : ((filename.equals("") ? session.getDisplaycustomer() + " " : "- " + session.getDisplaycustomer() + " ")));
            filename += (filename.equals("") ? "Dokumente " : "");
            filename += df.format(dt);
            filename += ".zip";
    
            // Content length is the archive's byte size, narrowed from long to int.
            resp.setContentLength(Long.valueOf(zippedDocs.getFile().length()).intValue());
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            resp.setHeader("Content-Type", "application/zip");
    
            // The archive file is copied into the response while the session lock is still held;
            // the input stream is closed after the copy completes.
            FileInputStream stream = new FileInputStream(zippedDocs.getFile());
            IOUtils.copy(stream, resp.getOutputStream());
            stream.close();
        }
    }
  
    /**
     * Gibt alle Daten zu einer Session aus, ggf. mit den angefügten
     * Annotations der Dokumente.
     * 
     * @param sessionload
     * @param authorizingSession
     * @param includeAnnotations
     * @return
     * @throws Exception 
     */
    @DocumentedType(
            value="Alle Infos, ggf mit Annotationen, über die Dokumente einer Session",
            publicapi=false)
    @ResponseBody
    @RequestMapping(value = "/documents/full", method = { RequestMethod.GET, RequestMethod.POST }, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @Secured("CONTENT_OWNER")
    public JSONSessionData getFullDocumentData( @NotEmpty @RequestParam(value = "sessionid") SessionLoadable sessionload, 
            @RequestParam(value = "idVorgangsverwaltung", required=false) SessionAuthorizing authorizingSession,
            @NotEmpty @RequestParam(value="includeAnnotations", required=false, defaultValue="false") boolean includeAnnotations) throws Exception {

        // As in downloadDocuments, the id comes from the first fetch and the session is fetched
        // again under the lock.
        Session session = sessionload.getSession();
        
        synchronized( baseservice.getSemaphore( session.getId() ) ) {
            JSONSessionData ret;
            session = sessionload.getSession();
            
            ret = new JSONSessionData();
            ret.setDisplayname(session.getDisplayname());
            ret.setDisplaycustomer(session.getDisplaycustomer());
            ret.setTan( session.getTransaktionsnummer() );
            //public key of the encryption certificate
            PublicKey key = encryptor.getEncryptionCertificate().getPublicKey();
            String publicKeyAsString = keyutils.writeKeyToPem( key );
            // Removing the newlines sends the PEM text of the key as one line.
            ret.setPublickey( publicKeyAsString.replace("\n", "" ));
      
            ret.setDocuments(new ArrayList<JSONDocumentData>());
            // Each document of the session is described by getDocumentInfo, in the session's list
            // order.
            for (Document document : session.getDocumentList()) {
                ret.getDocuments().add(getDocumentInfo(document, session, includeAnnotations));
            }
            
            ret.setFullName(userAccessor.getUser(session.getUser()).getFullName());
            // The database version comes from the migrator's cached lookup, the application
            // version from its current-version accessor.
            ret.setDbVersion(migrator.getCurrentDatabaseVersionCached());
            ret.setVersion(migrator.getCurrentApplicationVersion());
            
            ret.setAusgehaendigtOriginal(session.isAusgehaendigtOriginal());
            // The mail mode is read from the session's mail data, which setDisplay replaces
            // whenever names change.
            ret.setMailMode(session.getMaildata().getMailMode());

            ret.setError(0);
            ret.setMessage("OK");
    
            this.getBaseservice().validate(ret);
            return ret;
        }
    }
    
    @DocumentedType(
            value="Alle Infos, ggf mit Annotationen, über die Dokumente einer Session und mit bestimmter ID",
            publicapi=false)
    @ResponseBody
    @RequestMapping(value = "/documents/by/ids", method = { RequestMethod.GET, RequestMethod.POST }, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @Secured("CONTENT_OWNER")
    public JSONSessionData getFullDocumentDataByIds( @NotEmpty @RequestParam(value = "sessionid") SessionLoadable sessionload, 
            @RequestParam(value = "idVorgangsverwaltung", required=false) SessionAuthorizing authorizingSession,
            @NotEmpty @RequestParam(value="includeAnnotations", required=false, defaultValue="false") boolean includeAnnotations,
            @NotEmpty @RequestParam(value="ids", required=true) String docIds) throws Exception {
        
        // Ids are split on commas without trimming: "a,b" yields a and b, while "a, b" yields a
        // and " b", which then only matches a document id that starts with that space.
        String[] ids = docIds.split(",");
        
        Session session = sessionload.getSession();
        
        synchronized( baseservice.getSemaphore( session.getId() ) ) {
            JSONSessionData ret;
            session = sessionload.getSession();
            
            ret = new JSONSessionData();
            ret.setDisplayname(session.getDisplayname());
            ret.setDisplaycustomer(session.getDisplaycustomer());
            ret.setTan( session.getTransaktionsnummer() );
            //public key of the encryption certificate
            PublicKey key = encryptor.getEncryptionCertificate().getPublicKey();
            String publicKeyAsString = keyutils.writeKeyToPem( key );
            ret.setPublickey( publicKeyAsString.replace("\n", "" ));
      
            ret.setDocuments(new ArrayList<JSONDocumentData>());
            // Output follows the session's document order, not the order of the ids; a document is
            // added once for every id it equals, so an id listed twice yields that document twice.
            for (Document document : session.getDocumentList()) {
                for(String id: ids) {
                    if(document.getId().equals(id)) {
                        ret.getDocuments().add(getDocumentInfo(document, session, includeAnnotations));
                    }
                }   
            }
            
            ret.setFullName(userAccessor.getUser(session.getUser()).getFullName());
            ret.setDbVersion(migrator.getCurrentDatabaseVersionCached());
            ret.setVersion(migrator.getCurrentApplicationVersion());
            
            ret.setAusgehaendigtOriginal(session.isAusgehaendigtOriginal());
            ret.setMailMode(session.getMaildata().getMailMode());

            ret.setError(0);
            ret.setMessage("OK");
    
            this.getBaseservice().validate(ret);
            return ret;
        }
    }
    
    /**
     * Setzt eine eigenen Displayname oder Displaycustomer in die Session
     *
     * <h2>Header</h2>
     * Content-Type: application/json
     * 
     * <h2>Request Body</h2>
     * 
     * <code>
     * {
     * "displayname": "",
     * "displaycustomer": ""
     * }
     * </code>
     * <p>
     * 
     * <h2>Return JSON</h2>
     * 
     * <code>
     * {
     *  "error": "0",
     *  "message": "OK",
     * }
     * </code>
     * <p>
     * 
     * @param session
     * @param input
     * @return
     * @throws Exception
     */
    @DocumentedType(
            value="Setze Displayname und Displaycustomer für eine Session")
    @RequestMapping(value = "/setDisplay", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ResponseBody
    @Secured("CONTENT_OWNER")
    public JSONBasicResult setDisplay( @RequestParam(value="sessionid") Session session,
            @RequestBody @NotNull JSONSessionDisplay input) throws Exception {
        JSONBasicResult ret;
        // Invalid input returns the validation result immediately, before the lock is taken and
        // without changing the session.
        ret = (JSONBasicResult)this.getBaseservice().validate(input, JSONBasicResult.class);
        if(ret.getError()!=0) {
            return ret;
        } else {
            synchronized( baseservice.getSemaphore( session.getId() ) ) {
                session = baseservice.getSessionAccessor().getSession( session.getId() );
                // Both names are overwritten with the values from the request body.
                session.setDisplaycustomer(input.getDisplaycustomer());
                session.setDisplayname(input.getDisplayname());
                // With balancing active the new names are saved through the session accessor right
                // away.
                if(balancingCookieHelper.isBalancingActive()) {
                    this.getBaseservice().getSessionAccessor().saveDisplayNames( session );
                }
                // Mail data is created anew from the session's immutable configuration once the
                // names have been set.
                session.setMaildata(mailDataFactory.createMailData(session.getSessionConfigImmutable()));
            }
        }

        this.getBaseservice().validate(ret);
        return ret;
    }
    
    /**
     * Liste der Vorgänge des Users der übergebenen Session.
     * @param session Session, deren User verwendet wird
     * @param locale Locale für die Datums- und Zeitformate
     * @return Vorgangsliste
     */
    protected JSONSessionsResult getVorgangList(Session session, Locale locale) throws Exception {
        // This overload reads the user from the session, so it needs a non-null session; the
        // three-argument form accepts null and then falls back to message-source formats.
        return getVorgangList(session, session.getUser(), locale);
    }

    protected JSONSessionsResult getVorgangList(Session session, String user, Locale locale) throws Exception {
        JSONSessionsResult ret = new JSONSessionsResult();
        // findSessions returns the session infos of the given user; each is mapped to one JSON
        // element below.
        Collection<SessionInfo> list = this.getBaseservice().getSessionAccessor().findSessions(user);

        ret.setSessions(new LinkedList<JSONSessionInfoResult>());
        
        // The relative formatter is created with the current time, while each element is formatted
        // against a fresh now taken inside the loop.
        ReadableDateFormatter humanformatter = readableDateFormatterFactory.create(new Date());

        // With a session, the patterns come from its configuration for the request locale; without
        // one, from the message keys vorgangsliste.dateformat and vorgangsliste.timeformat.
        SimpleDateFormat dateformat = new SimpleDateFormat(session != null ? 
                session.getSessionConfigImmutable().getVorgangsListeDateFormat(locale) : messageSource.getMessage("vorgangsliste.dateformat"));
        SimpleDateFormat timeformat = new SimpleDateFormat(session != null ? 
                session.getSessionConfigImmutable().getVorgangsListeTimeFormat(locale) : messageSource.getMessage("vorgangsliste.timeformat"));
        for (SessionInfo elem : list) {
            Date now = new Date();
            // The base service's Dozer mapper copies matching fields; the date, timestamp and
            // thumbnail fields are then set explicitly.
            JSONSessionInfoResult jsonElement = this.getBaseservice().getDozerBeanMapper().map(elem, JSONSessionInfoResult.class);
            jsonElement.setModified(humanformatter.format(elem.getModified(), now));
            jsonElement.setCreated(humanformatter.format(elem.getCreated(), now));
            jsonElement.setModifiedTimestamp(elem.getModified().getTime());
            jsonElement.setCreatedTimestamp(elem.getCreated().getTime());
            jsonElement.setModifiedDate(dateformat.format(elem.getModified()));
            jsonElement.setModifiedTime(timeformat.format(elem.getModified()));
            jsonElement.setCreatedDate(dateformat.format(elem.getCreated()));
            jsonElement.setCreatedTime(timeformat.format(elem.getCreated()));
            // A stored thumbnail becomes a data URI, "data:image/png;base64," followed by the
            // encoded bytes; without a thumbnail the field is an empty string.
            jsonElement.setThumbNail(elem.getThumbNail() != null ? "data:image/png;base64," + Base64.encodeToString(elem.getThumbNail(), false) : "");

            jsonElement.setError(0);
            ret.getSessions().add(jsonElement);
        }
        
        // newest modification first
        Collections.sort( ret.getSessions(), new Comparator<JSONSessionInfoResult>() {
            @Override
            public int compare(JSONSessionInfoResult o1, JSONSessionInfoResult o2) {
                // The sign of the timestamp difference puts newer entries first: o1 modified at
                // 2000 and o2 at 1000 give signum(-1000) = -1, so o1 sorts first; equal timestamps
                // give 0 and keep their order, since Collections.sort is stable.
                float time = Math.signum( o2.getModifiedTimestamp() - o1.getModifiedTimestamp() );
                return (int)time;
            }
        });

        return ret;        
    }
    /**
     *
     * Packt Informationen über ein Dokument in ein JSONDocumentData
     * @param document Das Dokument
     * @param session Die Session in der das Dokument enthalten ist
     * @param includeAnnotations Annotations mit ausgeben?
     * @return JSONDocumentData
     * @throws Exception 
     */
    protected JSONDocumentData getDocumentInfo(Document document, Session session, boolean includeAnnotations) throws Exception {
        JSONDocumentData ret = new JSONDocumentData();
        ret.setDisplayname(document.getDisplayNameWithExtension());
        ret.setDocid( document.getId().toString() );
        ret.setDocchecksum( document.calcChecksum() );
        // docname joins the uploaded file name and the display name with a colon, for example
        // "scan.pdf:Antrag".
        ret.setDocname(document.getDocumentStorage().getUploadedFileName() + ":" + document.getDisplayname());
        ret.setMustberead(document.isMustberead());
        
        // Ein leerer oder fehlender MustbereadText wird durch den übersetzten Standardtext ersetzt
        ret.setMustbereadText(
                document.getMustbereadText() != null && !document.getMustbereadText().isEmpty() ? 
                document.getMustbereadText() : messageSource.getMessage("mustberead.text"));
        // The read, changed, edited, signed and count flags below are copied from the document
        // unchanged.
        ret.setHasbeenread(document.isHasbeenread());
        ret.setHasbeenchanged(document.isHasbeenchanged());
        ret.setHasbeenedited(document.isHasbeenedited());
        ret.setMustbesigned(document.isMustbesigned());
        ret.setHasbeensigned(document.hasBeenSigned());
        ret.setHasbeensignedRequired(document.hasBeenSignedRequired());
        ret.setHasbeensignedCompletely(document.hasBeenSignedCompletely());
        ret.setHasrequired(document.hasRequired());
        ret.setUserAusgefuellt(document.isUserAusgefuellt());
        ret.setIsbipro(document.isBiPRO());
        ret.setUploadedByUser(document.isUploadedByUser());
        ret.setIsformular(document.isFormular());
        ret.setTypeicon(this.typeIconMapper.getTypeIconIDForDocument(document));
        ret.setCanbedeleted(document.isMaybedeletedbyuser());
        ret.setNumberofpages(document.getNumberOfPages());
        ret.setNumberOfSignatures(document.getNumberOfSignatures());
        ret.setNumberOfSignaturesNeeded(document.getNumberOfSignaturesNeeded());
        ret.setNumberOfSignaturesNeededDone( document.getNumberOfSignaturesNeededDone());
        ret.setNumberOfSignaturesNeededWithOptional(document.getNumberOfSignaturesNeededWithOptional());
        
        // Form filling is allowed only when allowFormEditing is explicitly true and the document
        // is not read-only; a null setting counts as not allowed.
        ret.setFormfillingallowed(document.getAllowFormEditing() != null && document.getAllowFormEditing() && !document.isReadonly());
        
        // Product id and name stay unset for documents without a product.
        if (document.getProduct() != null){
            ret.setProductid(document.getProduct().getId());
            ret.setProductname(document.getProduct().getDisplayname());
        }

        if (includeAnnotations) {
            // Annotations are read for the document instance the session returns for this id,
            // together with the session's transaction number.
            ret.setAnnotations(annotationProcessor.getAnnotations(session, session.getDocument(document.getId()), session.getTransaktionsnummer()));
        }

        ret.setRatios(getRatios(document));
        // A document counts as signable when it has at least one signature field configuration or
        // at least one stored signature.
        ret.setCanbesigned(document.getSignatureConfigMap().size() > 0 || document.getSignatureMap().size() > 0);
        
        return ret;
    }
    
    protected Collection<JSONPageRatio> getRatios( Document document ) {
        Collection<JSONPageRatio> ret = new ArrayList<JSONPageRatio>();
        
        // Only PDF documents get ratios; any other document type yields an empty collection.
        if (document.getDocumentStorage().getDocumentType().isPDF()) {
            float[] pageRatioList = null;
            //compute page ratios and store them in the document as json array text
            if (document.getRatios()==null || document.getRatios().length()==0) {
                // Computed ratios are cached on the document as JSON array text such as
                // [1.414,0.707], so later calls parse that text instead of calling the parser
                // again.
                try {
                    pageRatioList = documentParser.getPageRatio(document);
                    document.setRatios(new ObjectMapper().writeValueAsString(pageRatioList));
                } catch (IOException e) {
                    Log.jlog.error("error serializing pageratios", e);
                } catch (DocumentStoreException e) {
                    Log.jlog.error("error serializing pageratios", e);
                }
            }
            //otherwise read the stored page ratios
            if (pageRatioList==null) {
                try {
                    // Parse failures are logged together with the stored text and leave
                    // pageRatioList null, which ends in an empty collection.
                    pageRatioList = new ObjectMapper().readValue(document.getRatios(), float[].class);
                    
                } catch (JsonParseException e) {
                    Log.jlog.error("error parsing pageratios "+document.getRatios(), e);
                } catch (JsonMappingException e) {
                    Log.jlog.error("error parsing pageratios "+document.getRatios(), e);
                } catch (IOException e) {
                    Log.jlog.error("error parsing pageratios "+document.getRatios(), e);
                }
            }

            if (pageRatioList != null) {
                // Pages are numbered from 1 in array order: [1.414,0.707] gives page 1 with ratio
                // 1.414 and page 2 with 0.707.
                int page = 1;
                for(float r: pageRatioList) { 
                    JSONPageRatio jp = new JSONPageRatio();
                    jp.setPage(page);
                    jp.setRatio(r);
                    page++;
                    ret.add(jp);
                }
            }
        }
        return ret;
    }
    
    /**
     * Gibt den aktuellen Status der Session aus.<br>
     * Enthalten sind die Anzahl der Signaturen und Signaturfelder, der Status
     * jedes Signaturfeldes sowie die Aushändigungen.
     *
     * <h2>Request</h2>
     * POST URL: {@code /get.status?sessionid=XXX}
     * 
     * @param session Session-Objekt
     * @return JSON-Objekt, das den Status enthält
     */
    @DocumentedType(
            value="Liefert Informationen zum Status der Session",
            publicapi=true)
    @ResponseBody
    @RequestMapping(value = "/status", method = { RequestMethod.POST, RequestMethod.GET },  consumes="*/*", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @Secured("CONTENT_OWNER")
    public JSONSessionStatusResult getStatus(@NotEmpty @RequestParam(value = "sessionid") Session session,  
            HttpServletResponse resp) throws Exception {

        JSONSessionStatusResult ret;
        
        // All counts and field states are read under the session lock from the reloaded session.
        synchronized( baseservice.getSemaphore( session.getId() ) ) {
            session = baseservice.getSessionAccessor().getSession( session.getId() );
            
            ret = new JSONSessionStatusResult();
            ret.setError(0);
            ret.setMessage("OK");
            ret.setSucessfullyCompleted(session.isSucessfullyCompleted());
            ret.setNumberOfSignatures(session.getNumberOfSignatures());
            ret.setNumberOfSignaturesFields( session.getNumberOfSignaturesNeededWithOptional() );
            ret.setNumberOfMandatorySignatureFields( session.getNumberOfSignaturesNeeded() );
            ret.setNumberOfMandatorySignatures( session.getNumberOfSignaturesNeededDone() );
            // Optional counts are derived from the totals: 5 fields of which 3 are mandatory give
            // 2 optional fields, and 4 signatures of which 3 fill mandatory fields give 1 optional
            // signature.
            ret.setNumberOfOptionalSignatureFields( session.getNumberOfSignaturesNeededWithOptional() - session.getNumberOfSignaturesNeeded() );
            ret.setNumberOfOptionalSignatures( session.getNumberOfSignatures() - session.getNumberOfSignaturesNeededDone() );
            
            // One status entry is produced per signature field configuration of every document, in
            // document order.
            for(Document doc : session.getDocumentList()) {
                for(SignatureConfig config: doc.getSignatureConfigMap() ) {
                    SignatureData signature = doc.getSignature( config.getId() );
                    JSONSignatureFieldStatus status = new JSONSignatureFieldStatus();
                    status.setDocumentID(doc.getId());
                    status.setFieldID(config.getId());
                    status.setMandatory(BooleanUtils.isTrue(config.getRequired()));
                    status.setRole( config.getRole());
                    status.setDisplayname( config.getDisplayname());
                    // A field counts as signed only when a signature exists for its id and is not
                    // empty; timestamp and quick info are null when no signature exists.
                    status.setSigned( signature != null && !signature.isEmpty() );
                    status.setSignTimestamp( signature != null ? signature.getServertimestamp() : null );
                    status.setQuickinfo( signature != null ? signature.getQuickinfo() : null );
                    ret.getSignaturFieldsStatusList().add( status );
                }
            }
            
            // Informationen über abgeschlossene oder ausgehändigte Dokumente
            if(session.getAusgehaendigt() != null) {
                // Each hand-over record is routed by its abschliesen flag: document ids and e-mail
                // go to the abgeschlossen fields when the flag is set and to the ausgehaendigt
                // fields otherwise, with records visited in list order.
                for (Aushaendigung aushaendigung : session.getAusgehaendigt()) {
                    if ((aushaendigung.getDocids() != null) && !aushaendigung.isAbschliesen()) 
                        ret.setDocs_ausgehaendigt(aushaendigung.getDocids());
                    else if ((aushaendigung.getDocids() != null) && aushaendigung.isAbschliesen()) 
                        ret.setDocs_abgeschlossen(aushaendigung.getDocids());
        
                    if ((aushaendigung.getEmail() != null) && !aushaendigung.isAbschliesen()) 
                        ret.setEmails_ausgehaendigt(aushaendigung.getEmail());
                    else if ((aushaendigung.getEmail() != null) && aushaendigung.isAbschliesen()) 
                        ret.setEmails_abgeschlossen(aushaendigung.getEmail());
        
                    // Only records that carry a confirmation timestamp pass it on.
                    if(aushaendigung.getBestaetigtTimestamp() != null) {
                        ret.setAushaendigen_bestaetigt_timestamp(aushaendigung.getBestaetigtTimestamp());
                    }
        
                    // Each record is also copied by this controller's Dozer mapper into the
                    // aushaendigungen list, and a null mapping result is skipped.
                    JSONAushaendigungResult jsonAushaendigungResult = getDozerBeanMapper().map(aushaendigung, JSONAushaendigungResult.class);
                    
                    if(null != jsonAushaendigungResult){
                        ret.getAushaendigungen().add(jsonAushaendigungResult);
                    }
                    
                }
            }   
        }

        
        return ret;
    }
    
    /**
     * Gibt den aktuellen Prozessstatus der Session aus.<br>
     * Ist die Session nicht geladen, wird der Status über die
     * {@code idVorgangsverwaltung} aus der Datenbank gelesen.
     *
     * <h2>Request</h2>
     * POST URL: {@code /get.checkstatus?sessionid=XXX}
     * 
     * <h2>Return JSON</h2>
     * Beispiel
     * 
     * <code>
     * {"processStep":"STARTED","isCompleted":false,"isExtern":false,"sessionid":"localhost.is2sign-1483538832333-3546f445-1d4f-46a9-969f-70d653826bfd","error":0,"message":"OK"}
     * </code>
     * 
     * @param session Session-Objekt
     * @return JSON-Objekt, das den Status enthält
     */
    @DocumentedType(
            value="Liefert Informationen zum Status der Session",
            publicapi=true)
    @ResponseBody
    @RequestMapping(value = "/checkstatus", method = { RequestMethod.POST, RequestMethod.GET },  consumes="*/*", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    @Secured("CONTENT_OWNER")
    public JSONCheckStatusResult getCheckStatus(@RequestParam(value = "sessionid") Session session, 
            @RequestParam(value = "idVorgangsverwaltung", required=false) SessionAuthorizing authorizingSession, 
            HttpServletRequest request, HttpServletResponse resp) throws Exception {

        // Starts as a success result; only the case with neither a session nor an authorizing
        // session turns it into error 1.
        JSONCheckStatusResult ret = new JSONCheckStatusResult();
        ret.setError(0);
        ret.setMessage("OK");
        
        // A null session means the sessionid parameter did not bind to a loaded session, so the
        // status is read from the database instead.
        if(session==null) {
            // The raw sessionid parameter goes through getSessionidFromExternToken, which gives
            // the id used for the database lookup.
            String sessionid = baseservice.getSessionidFromExternToken( request.getParameter("sessionid") );
            StatusData status=null;
            if(authorizingSession!=null) {
                // The status is read for that id and the user of the authorizing session; when
                // readStatus returns null, the result carries only the session id, with error 0.
                status = baseservice.getSessionAccessor().getSessiondao().readStatus( sessionid, authorizingSession.getSession().getUser() );
                ret.setSessionid(sessionid);
                if(status!=null) {
                    ret.setProcessStep(status.getProcessStep());
                    ret.setCompleted(status.isSucessfullyCompleted());
                    ret.setExtern(status.isExtern());
                    ret.setOffline(status.isOffline());
                    ret.setOfflineAvailable(status.isOfflineAvailable());
                }
            } else {
                //session and status is missing
                ret.setError(1);
                ret.setMessage("Missing Session");
            }

        } else {
            // A bound session supplies every value directly, and ausfuellbar is reported only on
            // this path.
            ret.setSessionid(session.getId());
            ret.setProcessStep(session.getProcessStep());
            ret.setCompleted(session.isSucessfullyCompleted());
            ret.setExtern(session.isExtern());
            ret.setOffline(session.getIsOffline());
            ret.setAusfuellbar(session.isAusfuellbar());
            ret.setOfflineAvailable(session.getOfflineAvailable());
        }
        return ret;  
    }
    
    /**
     * Einen Summary ausgeben, welcher alle wichtigen Informationen in kurzer Form ausgibt 
     * @param session
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(value="/session/summary", method={ RequestMethod.GET, RequestMethod.POST}, consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE} )
    @Secured("CONTENT_OWNER")
    public JSONSummaryResult getSessionSummary( @RequestParam(value = "sessionid") Session session, HttpServletRequest request) throws Exception {
        
        // Unlike the locked readers above, this method takes no session lock; it reads the bound
        // session and the accessor's lists of handed-out and completed documents directly.
        JSONSummaryResult ret = new JSONSummaryResult();
        
        List<JSONDocumentInfo> handedOut = new ArrayList<JSONDocumentInfo>();
        List<JSONDocumentInfo> finished = new ArrayList<JSONDocumentInfo>();
        
            // Handed-out and completed documents are reported only by id and by display name with
            // extension.
            for (Document doc : this.getBaseservice().getSessionAccessor().getDocumentsAusgehaendigt(session)) {
                JSONDocumentInfo info = new JSONDocumentInfo();
                info.setId(doc.getId());
                info.setDisplayname(doc.getDisplayNameWithExtension());
                handedOut.add(info);
            }
        
            
            for (Document doc : this.getBaseservice().getSessionAccessor().getDocumentsAbgeschlossen(session)) {
                JSONDocumentInfo info = new JSONDocumentInfo();
                info.setId(doc.getId());
                info.setDisplayname(doc.getDisplayNameWithExtension());
                finished.add(info);
            }
        
        // Deliveries are gathered in a HashSet, so the order of the hand-over records is not kept,
        // and records that are equal by JSONDelivery's equality collapse into one.
        Set<JSONDelivery> delivery = new HashSet<JSONDelivery>();
        for (Aushaendigung a : session.getAusgehaendigt()) {
            JSONDelivery del = new JSONDelivery();
            del.setAbschliesen(a.isAbschliesen());
            del.setDocids(a.getDocids());
            del.setEmail(a.getEmail());
            del.setTimestamp(a.getTimestamp());
            del.setTypen(a.getTypen());
            del.setUserIP(a.getUserIP());
            delivery.add(del);
        }
        
        ret.setAusgehaendigt(delivery);
        ret.setDocumentsAusgehaendigt(handedOut);
        ret.setDocumentsAbgeschlossen(finished);
        ret.setError(0);
        ret.setMessage("OK");

        return ret;
    }
    
    /**
     * Ein oder beide Typen von Dokumenten aushaendigen
     * "auf Papier ausgehändigt", "als Datei ausgehändigt", beide.
     * Außerdem kann noch angegeben werden ob die Session abgeschlossen ist.
     *
     * <b>Request Method:</b> GET, POST
     *
     * <b>URL:</b> /insign/get.aushaendigen
     *
     * <b>Parameters:</b>
     * @param  session
     * @param  type    gibt an ob Papier, Datei oder beide ausgehändigt werden
     * @param  fertig
     * @return         Der Status ob das Aushändigen erfolgreich war
     */
    @RequestMapping(value = "/aushaendigen", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/json")
    @ResponseBody
    @Secured("CONTENT_OWNER")
    public JSONBasicResult aushaendigen(@RequestParam(value = "sessionid") Session session,
        @RequestParam(value = "type")     String  type,
        @RequestParam(value = "fertig")   boolean fertig,
                                @RequestBody JSONClientInfo clientInfo,
        HttpServletRequest request) throws Exception {

        JSONBasicResult ret;
        synchronized( baseservice.getSemaphore( session.getId() ) ) {
            // The hand-over is built and appended under the session lock, on the reloaded session.
            session = baseservice.getSessionAccessor().getSession( session.getId() );
            
            ret = new JSONBasicResult();
            // The record collects kinds, time, client IP, all document ids of the session and the
            // completion flag.
            Aushaendigung aushaendigung = new Aushaendigung();
            //Aktuelle Uhrzeit erzeugen
            Date currentTime = new Date();
            //gibt an wie die Dokumente ausgehändigt wurden
            if ("papier".equals(type)) {
                // type papier, datei or both chooses the recorded kinds; any other value records a
                // hand-over with no kinds.
                aushaendigung.getTypen().add("Papier");
            }
            else if ("datei".equals(type)) {
                aushaendigung.getTypen().add("Datei");
            }
            else if ("both".equals(type)) {
                aushaendigung.getTypen().add("Papier");
                aushaendigung.getTypen().add("Datei");
            }
      
            // The session is marked as having handed out the original whatever the type;
            // resetAusgehaendigtOriginal clears this flag again.
            session.setSessionAusgehaendigtOriginal( true );
            aushaendigung.setTimestamp(currentTime);
            aushaendigung.setUserIP( request.getRemoteAddr() );   
            
            // Every document of the session is listed in the record, not a selection.
            for (Document doc : session.getDocumentList()) {
                aushaendigung.getDocids().add(doc.getId());
            }
      
            // fertig decides whether the record counts as closing, which getStatus and
            // getSessionSummary read as abschliesen.
            if (fertig) {
                aushaendigung.setAbschliesen(true);
      
            } else {
                aushaendigung.setAbschliesen(false);
            }
      
                  
            // The record is added to the session before the accounting adapter is told about it,
            // together with the request and the client info from the body.
            session.getAusgehaendigt().add(aushaendigung);
            this.getBaseservice().getAccountingAdapter().addAushaendigungStatusChange(session, aushaendigung, request, clientInfo);
            
      
            // With balancing active, the whole session is saved by id so the hand-over is
            // persisted for the cluster.
            if(balancingCookieHelper.isBalancingActive()) {
                Log.jlog.debug( "Persist session for cluster " + session.getId() );
                baseservice.getSessionAccessor().saveSession( session.getId() );
            }

            ret.setError(0);
            ret.setMessage("OK");
        }
        return ret;

    }
    
    @DocumentedType(
            value="Setzt property ausgehaendigtOriginal wieder auf false für eine Session")
    @RequestMapping(value = "/resetAusgehaendigt", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT }, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ResponseBody
    @Secured("CONTENT_OWNER")
    public JSONBasicResult resetAusgehaendigtOriginal( @NotEmpty @RequestParam(value = "sessionid") Session session) throws Exception {
        JSONBasicResult ret;
        synchronized( baseservice.getSemaphore( session.getId() ) ) {
            session = baseservice.getSessionAccessor().getSession( session.getId() );
            ret = new JSONBasicResult();
            // Only the original-handed-out flag is cleared; recorded hand-overs stay in the
            // session.
            session.setSessionAusgehaendigtOriginal( false );
            ret.setError(0);
            ret.setMessage("OK");
        }
        
        return ret;
    }
    
    @ExceptionHandler({Exception.class})
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception {
        // Any exception from this controller's handlers is passed, with request and response, to
        // the base service's handler.
        this.getBaseservice().handleExceptions(request, response, exp);
    }
    
    /**
     * Erzeugt ein einzelnes Dokument wenn nicht {@code originalfile=true} angegeben wird.
     * Andernfalls wird das Originaldokument ausgegeben.
     * <p>
     * 
     * <h2>Request</h2>
     * POST URL: {@code /get.document?sessionid=XXX&docid=XXX}
     * 
     * <h2>Return PDF</h2>
     * 
     * @param session Session-Objekt
     * @param docid IDentifikation des Dokuments in der übergebenen Session
     */
    @DocumentedType(
            value="Ein einzelnes Dokument abholen in dem ggf. alle bisherigen Unterschriften und Änderungen enthalten sind.",
            publicapi=true)
    @RequestMapping(value = "/document", method = { RequestMethod.GET, RequestMethod.POST })
    @Secured("CONTENT_OWNER")
    public void getDocument(
            @NotEmpty @RequestParam(value = "sessionid") Session session,
            @NotEmpty @RequestParam(value = "docid") String docid,
            @DocumentedType("Originaldatei statt unterschriebener Datei beziehen? Default: false.")
            @RequestParam(value = "originalfile", required=false, defaultValue="false") boolean originalfile,
            @DocumentedType("Datei mit oder ohne Biometrische Daten.")
            @RequestParam(value = "includebiodata", required=false, defaultValue="true") boolean includebiodata,
            @DocumentedType("Datei mit oder ohne Biometrische Daten.")
            @RequestParam(value = "externtoken", required=false) String externtoken,
            HttpServletResponse resp
            ) throws Exception {

        // An unknown document id ends in an AccessException with the message key document.missing.
        Document document = session.getDocument(docid);
        if (document == null) {
            throw new AccessException("document.missing");
        }
        
        // makefilename turns the chosen display or upload name into the file name used in the
        // header.
        String fname = IOUtil.makefilename(useDisplayName?document.getDisplayname():document.getUploadedFileName());

        resp.setHeader("content-disposition", documentContentDisposition + ";filename=\"" +  fname + "\"");
        // The MIME type is detected from a separate input stream of the document, and the headers
        // are set before any body bytes are written.
        resp.setContentType(documentTypeDetector.getMimeType(document.createInputStream()));

        if(originalfile) {
            // The original bytes are copied straight from storage while the storage object's lock
            // is held.
            synchronized (document.getDocumentStorage()) {
                IOUtils.copy(document.getDocumentStorage().createInputStream(), resp.getOutputStream());
            }
            // Closing the output stream after the copy completes the response.
            resp.getOutputStream().close();
            resp.flushBuffer();
        } else {
            try {
            	Set<String> roles = null;
            	// Roles are looked up only when an extern token is given. Without a matching user
            	// they stay null, and if several users share the token the last match wins.
            	if (externtoken!=null) {
            		//get roles for external user
            		Set<ExternUser> externUserList = session.getExternUserList();
            		for(ExternUser user:externUserList) {
            			if (user.getToken().equals(externtoken)) {
            				roles = user.getRoles();
            			}
            			
            		}
            	}
                // The watermark config and the hidden-signature setting come from the mutable
                // session config, the engine settings from the sign engine config; includebiodata
                // and roles are passed on unchanged.
                getSignengine().getProcessedDocument(session.getSessionConfigMutable().getWaterMarkConfig(), 
                        session.getSignEngineConfig(), document, session.getTransaktionsnummer(), resp.getOutputStream(), includebiodata, false, session.getSessionConfigMutable().isShowHiddenSignatures(), roles);
                resp.getOutputStream().close();
                resp.flushBuffer();
            } catch (SignEngineException ex) {
                Log.jlog.error("Fehler beim signieren des Dokuments: ", ex);
                throw new Exception("Fehler beim signieren des Dokuments: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Gibt die Transaktionsnummer der Session aus.
     *
     * <h2>Request</h2>
     * POST URL: {@code /get.vorgangsnummer?sessionid=XXX}
     * 
     * @param session Sessionobjekt
     * @return Transaktionsnummer
     */
    @Secured("CONTENT_OWNER")
    @DocumentedType(
            value="Transaktionsnummer einer Session beziehen",
            publicapi=true)
    @ResponseBody
    @RequestMapping(value = "/vorgangsnummer", method = {RequestMethod.GET, RequestMethod.POST}, consumes = {
        MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {
        MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public JSONTransaktionsnummerResult getTransaktionsnummer(
            @NotEmpty @RequestParam(value = "sessionid") Session session
    ) throws Exception {
        JSONTransaktionsnummerResult ret = new JSONTransaktionsnummerResult();
        
        ret.setError(0);
        ret.setMessage("OK");
        
        // The transaction number is read from the bound session without taking the session lock.
        ret.setTransaktionsnummer(session.getTransaktionsnummer());
        
        this.getBaseservice().validate(ret);
        return ret;
    }

    /**
     * Gibt die optionalen BLOB-Daten einer Session aus.
     *
     * <h2>Request</h2>
     * POST URL: {@code /get.blobdata?sessionid=XXX}
     * 
     * @param session Sessionobjekt
     * @return Byte-Array welche die BLOB-Daten enthält
     */
    @Secured("ROLE_INSIGN_CONTROLLER")
    @DocumentedType(
            value="Die optionalen BLOB-Daten einer Session beziehen",
            publicapi=true)
    @ResponseBody
    @RequestMapping(value = "/blobdata", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/octet-stream")
    public byte[] getBlobData(
            @NotEmpty @RequestParam(value = "sessionid") Session session
            ) {

        // Returns the session's blob bytes as stored; they are written as
        // application/octet-stream.
        return session.getBlobData();
    }

    
    /**
     * Accessors for the injected collaborators. A setter replaces the same field that the
     * endpoints read, either directly or through these getters.
     */
    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setDocumentService(InSignDocumentService documentService) {
        this.documentService = documentService;
    }

    public InSignDocumentService getDocumentService() {
        return documentService;
    }

    public void setDocumentAccessor(DocumentAccessor documentAccessor) {
        this.documentAccessor = documentAccessor;
    }

    public DocumentAccessor getDocumentAccessor() {
        return documentAccessor;
    }

    
    public void setDocumentParser(DocumentParser documentParser) {
        this.documentParser = documentParser;
    }

    public DocumentParser getDocumentParser() {
        return documentParser;
    }

    /**
     * @param dozerBeanMapper the dozerBeanMapper to set
     */
    public void setDozerBeanMapper(DozerBeanMapper dozerBeanMapper) {
        this.dozerBeanMapper = dozerBeanMapper;
    }

    /**
     * @return the dozerBeanMapper
     */
    public DozerBeanMapper getDozerBeanMapper() {
        return dozerBeanMapper;
    }
    
    /**
     * @param baseservice the baseservice to set
     */
    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    /**
     * @return the baseservice
     */
    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    /**
     * @param typeIconMapper the typeIconMapper to set
     */
    public void setTypeIconMapper(TypeIconMapper typeIconMapper) {
        this.typeIconMapper = typeIconMapper;
    }

    /**
     * @return the typeIconMapper
     */
    public TypeIconMapper getTypeIconMapper() {
        return typeIconMapper;
    }

     public void setSignengine(ISignEngine signengine) {
        this.signengine = signengine;
    }


    public ISignEngine getSignengine() {
        return signengine;
    }
    public InSignExternalPropertiesParser getExternalPropertiesParser() {
        return externalPropertiesParser;
    }

    public void setExternalPropertiesParser(InSignExternalPropertiesParser externalPropertiesParser) {
        this.externalPropertiesParser = externalPropertiesParser;
    }
    
}
