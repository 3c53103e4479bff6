/*
 * Spring MVC controller behind the browser pages of the signing flow: each handler fills a
 * ModelMap from the request's Session, global configuration beans and injected `@Value`
 * properties, then returns a view name ("index", "configjs", "embedsigfield", "einstellungen",
 * "hilfe", "clienterror") or writes a body directly. Most page handlers also change the session
 * itself (process step, touch, configuration flags), so calling a page has side effects, not only
 * rendering. The customerstyles helper is shared by the summary, configjs, index and load pages.
 * Any exception thrown by a handler is passed to the base service's handleExceptions. When
 * balancing is active, the summary and savesession endpoints persist the session so other cluster
 * nodes can load it.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.Version;
import de.is2.messages.IS2MessageSource;
import de.is2.sign.engine.FormConverter;
import de.is2.sign.mail.PlaceholderResolver;
import de.is2.sign.security.AccessDeniedException;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.InSignConfigurationHelper;
import de.is2.sign.service.InSignConfigurationService;
import de.is2.sign.service.InSignExternalPropertiesParser;
import de.is2.sign.service.Log;
import de.is2.sign.service.SessionAbgeschlossenException;
import de.is2.sign.service.annotation.AnnotationProcessor;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.SessionNotFoundException;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.model.nonpersist.VorgangStatusChange;
import de.is2.sign.service.rest.ServerSideCallBackEventIDs;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONClientInfo;
import de.is2.sign.service.rest.json.JSONSpringMessages;
import de.is2.sign.util.BalancingCookieHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Der Controller bedient alles was mit den Webseiten zu tun hat.
 */
@Controller
@SessionAttributes
public class InSignViewController {

    /**
     * Turns the session's user reference into the user object that several pages put into the
     * model under "user".
     */
    @Autowired
    @Qualifier("userAccessor")
    protected UserAccessor userAccessor;

    /**
     * Only the "impressum.text" message is read here: if it resolves to a non-empty string, the
     * templates get showImpressum=true.
     */
    @Autowired
    @Qualifier("is2MessageSource")
    protected IS2MessageSource messageSource;

    @Autowired
    @Qualifier("annotationProcessor")
    private AnnotationProcessor annotationProcessor;

    /**
     * Added to the model for configjs and einstellungen. In configjs it also decides whether the
     * extern session token replaces the plain session id.
     */
    @Autowired
    @Qualifier("securityInfo")
    protected SecurityInfo securityInfo;

    /**
     * Loads the customer-specific style text from a session's external properties URL (see
     * customerstyles).
     */
    @Autowired
    @Qualifier("inSignExternalPropertiesParser")
    private InSignExternalPropertiesParser externalPropertiesParser;

    /**
     * Used only by the summary page, to end the session and get the redirect URL when the summary
     * is skipped.
     */
    @Autowired
    private InSignConfigurationService configurationService;

    /**
     * Gives access to sessions, GUI properties, localized messages, accounting and exception
     * handling. Handlers read it both directly and through getBaseservice(), so a subclass that
     * overrides the getter changes only the calls that go through it.
     */
    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    /**
     * Global session defaults. They are read when no session is present (mtan flag) and for
     * settings that don't depend on a session: uPad communication URL, showProgress and the help
     * page's fill-out flag.
     */
    @Autowired
    @Qualifier("sessionConfigImmutable")
    private ISessionConfigImmutable sessionConfigImmutable;

    /**
     * Tells configjs whether the session's user has a paired uPad. This is asked only when the
     * session doesn't forbid uPad support.
     */
    @Autowired
    private PairingStore pairingStore;

    /**
     * Sends the VORGANGABGESCHLOSSEN event when the summary page is shown.
     */
    @Autowired
    @Qualifier("serverSideCallback")
    private ServerSideCallback serverSideCallback;

    /**
     * When isBalancingActive() is true, the summary page and savesession write the session through
     * the session accessor.
     */
    @Autowired
    private BalancingCookieHelper balancingCookieHelper;

    /**
     * Starts as an empty list so the getter returns a list, not null, unless the setter is given
     * null.
     */
    private List<Resource> defaultLocations = new ArrayList<Resource>();

    @Autowired
    private ResourceLoader resourceLoader;

    @Autowired
    @Qualifier("placeholderResolver")
    private PlaceholderResolver placeholderResolver;
    /**
     * Passed unchanged to the configjs view; the unit is whatever the client script expects.
     */
    @Value("${toast.hide.time.integer}")
    private int toastHideTime;

    /**
     * Passed unchanged to configjs as formeditingAutoSaveTime.
     */
    @Value("${pdf.auto.save.formediting}")
    private int formeditingAutoSaveTime;

    @Value("${pdf.save.alert}")
    private boolean pdfSaveAlert;

    /**
     * Passed to the index page as pairingNewDevice.
     */
    @Value("${pairing.new.device}")
    private boolean pairingNewDevice;

    /**
     * Exposed to configjs only when a session is present.
     */
    @Value("${workflow.finish.after.last.sign}")
    private boolean finishAfterLastSign;

    /**
     * @api.name Direktzugriff auf Zusammenfassung
     * <p/>
     * @api.description Zeigt die Zusammenfassungs-Seite an und bietet so eine Möglichkeit direkt aus dem Verarbeitungsprozess von insign zu springen.
     * @api.tags SEITEN
     * <p/>
     * @return Seite
     * @param sessionload Die Session
     * @param model ModelMap
     * @param request Request
     * @param authorizingSession h sessionid über Vorgangsverwaltung -> nicht abschließen
     * @throws Exception
     */
    @RequestMapping(value = "/zusammenfassung", method = RequestMethod.GET)
    @Secured("CONTENT_OWNER")
    public String zusammenfassung(@RequestParam("sessionid") SessionLoadable sessionload, @RequestParam(value = "idVorgangsverwaltung", required = false) SessionAuthorizing authorizingSession, ModelMap model, HttpServletRequest request) throws Exception {

        // The summary page loads its session through SessionLoadable rather than binding Session
        // directly.
        Session session = sessionload.getSession();
        // Skipping the summary applies only when the request did not come from the
        // Vorgangsverwaltung (no idVorgangsverwaltung). For example, skipSummary=true with no
        // authorizing session redirects away, while skipSummary=true with idVorgangsverwaltung
        // still renders the page.
        if (authorizingSession == null && session.getSessionConfigImmutable().isSkipSummary()) {
            // sessionbeenden runs its side effects before the redirect. The server-side callback
            // below is not sent on this path.
            return "redirect:" + configurationService.sessionbeenden(session, request).getUrl().toString();
        } else {
            // The callback URL depends on both the session and the current request, so it is
            // resolved on every request.
            String serverSideCallBackURL = getBaseservice().getServerSideCallbackUrl(session, request);
            // Sends the completion event every time the summary is rendered, so reloading the page
            // sends it again.
            serverSideCallback.doCallback(session.getId(), serverSideCallBackURL, ServerSideCallBackEventIDs.VORGANGABGESCHLOSSEN);

            // Marks the step before touching and exposing the session, so processStep in the model
            // matches the stored value.
            session.setProcessStep("zusammenfassung");
            session.touch();
            model.addAttribute("session", session);
            model.addAttribute("processStep", session.getProcessStep());
            // origdocs and signeddocs are counts, the sizes of the lists of handed-out and
            // finished documents, not the documents themselves.
            model.addAttribute("origdocs", getBaseservice().getSessionAccessor().getDocumentsAusgehaendigt(session).size());
            model.addAttribute("signeddocs", getBaseservice().getSessionAccessor().getDocumentsAbgeschlossen(session).size());
            model.addAttribute("user", userAccessor.getUser(session.getUser()));
            // Lets the template tell whether the user came in from the Vorgangsverwaltung.
            model.addAttribute("fromVV", authorizingSession != null);
            model.addAttribute("customerstyles", customerstyles(session));
            // The completion flag is recomputed on each visit from allDocumentsFinished(). It can
            // therefore go back to false if a document is no longer finished.
            session.setSucessfullyCompleted(session.allDocumentsFinished());

            // Speichere Session im Cluster, sofern Balancing aktiv ist
            if (balancingCookieHelper.isBalancingActive()) {
                // Persisting comes last, so the saved copy already holds the process step and
                // completion flag set above.
                Log.jlog.debug("Persist session for cluster " + session.getId());
                getBaseservice().getSessionAccessor().saveSession(session.getId());
            }
        }
        return "index";
    }

    /**
     * @api.name 	Konfiguration
     * <p/>
     * @api.description	Bietet die Konfiguration für insign.js.
     * @api.tags		SEITEN
     * @api.exclude
     * <p/>
     * @return Roh-Daten
     * @param session Die Session-ID
     * @param isVorgangsverwaltung Installation der Vorgangsverwaltung
     * @param model ModelMap
     * @throws Exception
     */
    @RequestMapping(value = "/configjs", method = RequestMethod.GET, produces = {"text/javascript", "application/javascript", "application/x-javascript"})
    @Secured({"CONTENT_OWNER", "CONTENT_ALLOWNULLSESSION"})
    public String configjs(@RequestParam(value = "sessionid", required = false) Session session, @RequestParam(value = "modus", required = false) String modus, @RequestParam(value = "isVv", required = false) String isVorgangsverwaltung, @RequestParam(value = "offline", required = false) boolean isOffline, ModelMap model, HttpServletRequest request) throws Exception {

        // securityInfo goes into the model for both cases, with or without a session, because the
        // URL's roles allow a null session.
        model.addAttribute("securityInfo", securityInfo);

        // Without a session only the global mtan flag and the request-level attributes below are
        // set.
        if (session != null) {
            boolean hasMustbereadDocs = false;
            // Labeled if-block. The break below leaves the whole block as soon as one must-be-read
            // document is found, so the loop stops at the first match.
            findMustBeRead:
            if (session.getSessionConfigMutable().isAushaendigenPflicht() == true) {
                for (Document doc : session.getDocumentList()) {
                    if (doc.isMustberead() == true) {
                        hasMustbereadDocs = true;
                        break findMustBeRead;
                    }
                }
            }

            // The hand-out obligation is dropped when no document is marked must-be-read. For
            // example, a session with aushaendigenPflicht=true and two documents whose
            // isMustberead() are both false ends up with aushaendigenPflicht=false. This change is
            // written into the session's mutable config, so it lasts beyond this request.
            if (!hasMustbereadDocs && session.getSessionConfigMutable().isAushaendigenPflicht() == true) {
                Log.jlog.warn("Da kein Dokument MustBeRead ist, darf aushaendigenPflicht nicht true sein. AushaendigenPflicht wird auf false gesetzt!");
                session.getSessionConfigMutable().setAushaendigenPflicht(false);
                // The confirmation obligation depends on the hand-out obligation, so it is cleared
                // too. A null Boolean is left untouched.
                if (session.getSessionConfigMutable().getAushaendigenBestaetigungspflicht() != null && session.getSessionConfigMutable().getAushaendigenBestaetigungspflicht() == true) {
                    Log.jlog.warn("Da AushaendigenPflicht false ist, darf AushaendigenBestaetigungspflicht nicht true sein. AushaendigenBestaetigungspflicht wird auf false gesetzt!");
                    session.getSessionConfigMutable().setAushaendigenBestaetigungspflicht(new Boolean(false));
                }
            }

            if (session.getSessionConfigMutable().getAushaendigenBestaetigungspflicht() != null && session.getSessionConfigMutable().getAushaendigenBestaetigungspflicht() == true) {
            }

            model.addAttribute("session", session);
            model.addAttribute("sessionid", session.getId());
            model.addAttribute("user", userAccessor.getUser(session.getUser()));
            // uPad is forbidden only by an explicit FALSE. A null upadSupport means "not
            // forbidden", and then the pairing store decides.
            boolean upadForbidden = session.getSessionConfigMutable().getUpadSupport() != null && session.getSessionConfigMutable().getUpadSupport() == false;
            model.addAttribute("useUpad", upadForbidden ? false : pairingStore.hasUPad(session.getUser()));
            // The role type for an extern user comes from the session accessor and is passed
            // through as a string.
            String roletype = baseservice.getSessionAccessor().getRoleTypeForExternUser(session);
            model.addAttribute("roletype", roletype);
            model.addAttribute("mtan", InSignConfigurationHelper.isMtanEnabled(session));
            // A null mTAN recipient becomes "" so the template never gets null.
            model.addAttribute("mtanRecipient", session.getSessionConfigMutable().getMtanRecipient() != null ? session.getSessionConfigMutable().getMtanRecipient() : "");
            model.addAttribute("customerstyles", customerstyles(session));
            model.addAttribute("isOffline", isOffline);
            // Messages and GUI properties are serialized to JSON strings here, so the template can
            // embed them directly into the generated JavaScript.
            JSONSpringMessages messages = baseservice.messages(request);
            Map<String, String> guiProps = baseservice.getFullListGuiProperties(session);

            ObjectMapper mapper = new ObjectMapper();
            model.addAttribute("messages", mapper.writeValueAsString(messages.getMessages()));
            model.addAttribute("guiProps", mapper.writeValueAsString(guiProps));
            model.addAttribute("finishAfterLastSign", finishAfterLastSign);
        } else {
            // Only the mtan flag is set here. session, user, messages and the other
            // session-specific attributes are absent.
            model.addAttribute("mtan", sessionConfigImmutable.getMtanEnabled());
        }

        // Only the language part of the request locale is used, e.g. "de" for de_DE.
        model.addAttribute("locale", RequestContextUtils.getLocale(request).getLanguage().toString());
        // The uPad URL is added only when it is non-blank. Otherwise the attribute is missing, not
        // empty.
        if (StringUtils.isNotBlank(sessionConfigImmutable.getUpadCommunicationURL()))
            model.addAttribute("upadCommunicationURL", sessionConfigImmutable.getUpadCommunicationURL());
        // Default value for the sessionid model attribute. It may be replaced by an extern user's
        // token below and is null without a session.
        String sessionid = session != null ? session.getId() : null;
        // Only the exact string "true" enables Vorgangsverwaltung mode. Null, "TRUE" or "1" all
        // count as false.
        if (isVorgangsverwaltung == null || isVorgangsverwaltung.equals("true") == false) {
            model.addAttribute("isVorgangsverwaltung", false);
            // Extern mode comes either from modus=extern (this works without a session) or from
            // the session's own extern flag.
            if ((modus != null && modus.equals("extern")) || (session != null && session.isExtern())) {
                model.addAttribute("isExtern", true);
                // War der Einsprung über einen eingeloggten User?
                if (securityInfo.isExternUser() && session != null) {
                    // Looks up the logged-in extern user by the user id from the token data. If
                    // that user belongs to this session, the client gets their token instead of
                    // the raw session id.
                    String currUserid = securityInfo.getExternUSER().getExternTokenData().getUserid();
                    ExternUser externUser = session.findExternUser(currUserid);
                    if (externUser != null) {
                        sessionid = externUser.getToken();
                    }
                }
            } else {
                model.addAttribute("isExtern", false);
            }
        } else {
            model.addAttribute("isVorgangsverwaltung", true);
        }
        // Set after the branches above, so this overwrites the "sessionid" value set earlier in
        // the session block, possibly with a token.
        model.addAttribute("sessionid", sessionid);
        // An empty impressum text hides the impressum link.
        model.addAttribute("showImpressum", !messageSource.getMessage("impressum.text").equals(""));
        model.addAttribute("toastHideTime", toastHideTime);
        model.addAttribute("formeditingAutoSaveTime", formeditingAutoSaveTime);
        model.addAttribute("pdfSaveAlert", pdfSaveAlert);
        model.addAttribute("appversion", Version.getAppVersion());
        return "configjs";
    }

    /**
     * @api.name Direktzugriff auf Eingebettete Signatur
     * <p/>
     * @api.description Zeigt die erweiterte Signatur-Seite mit optionaler Dokumentenauswahl für das aktuelle Dokument an.
     * @api.tags SEITEN
     * <p/>
     * @return Seite
     * @param session Die Session-ID
     * @param docid DocumentID (Nicht Pflicht)
     * @param modus Modus
     * @param model ModelMap
     * @param request Request
     * @throws Exception
     */
    @RequestMapping(value = "/embeddedsigpad", method = RequestMethod.GET)
    @Secured("CONTENT_OWNER")
    public String embeddedSigPad(@RequestParam(value = "sessionid", required = true) Session session, @RequestParam(value = "docid", required = false) String docid, @RequestParam(value = "modus", required = false) String modus, ModelMap model, HttpServletRequest request) throws Exception {
        // Reuses all of index's model setup, including its closed-session check and accounting
        // entry, then renders a different view. offline is passed as null, so the model's
        // "offline" attribute is null on this path.
        index(session, modus, null, model, request);
        return "embedsigfield";
    }

    /**
     * @api.name Direktzugriff auf Dokument in insign.js Frame
     * <p/>
     * @api.description Zeigt einen i-frame mit der insign.js Applikation.
     * @api.tags SEITEN
     * <p/>
     * @return Seite
     * @param session Die Session-ID
     * @param modus Modus
     * @param model ModelMap
     * @param request Request
     * @throws Exception
     */
    @RequestMapping(value = { "/index", "/pdfviewer" }, method = RequestMethod.GET)
    @Secured("CONTENT_OWNER")
    public String index(@RequestParam(value = "sessionid", required = true) Session session, @RequestParam(value = "modus", required = false) String modus, @RequestParam(value = "offline", required = false, defaultValue = "false") Boolean offline, ModelMap model,
            HttpServletRequest request) throws Exception {

        // modus is set first and may be changed to "extern" below when the request gave none.
        model.addAttribute("modus", modus);

        // The parameter is required, yet the null check keeps the view renderable if binding
        // produces null. In that case only "modus" is set.
        if (session != null) {
            model.addAttribute("sessionid", session.getId());
            model.addAttribute("session", session);

            // A closed session can't be reopened through this page. The exception goes to
            // handleExceptions.
            if (session.isAbgeschlossen()) {
                throw new SessionAbgeschlossenException();
            }

            // Each entry into the document view records an Einsprung status change for accounting,
            // so reloads are counted again.
            getBaseservice().getAccountingAdapter().addStatusChange(session, VorgangStatusChange.Einsprung, request, null);
            session.touch();
            session.setProcessStep("inprogress");
            // An extern session without an explicit modus is shown in extern mode. An explicit
            // modus given by the caller is kept.
            if ((modus == null) && (session.isExtern() == true)) {
                model.addAttribute("modus", "extern");
            }
            model.addAttribute("guiProperties", baseservice.getFullListGuiProperties(session));
            model.addAttribute("offline", offline);
            model.addAttribute("customerstyles", customerstyles(session));
            model.addAttribute("showImpressum", !messageSource.getMessage("impressum.text").equals(""));
            model.addAttribute("user", userAccessor.getUser(session.getUser()));
            model.addAttribute("pairingNewDevice", pairingNewDevice);
        }
        return "index";
    }

    /**
     * @api.name Direktzugriff auf Vorgangsverwaltung
     * <p/>
     * @api.description Zeigt die Vorgangsverwaltung an.
     * @api.tags SEITEN
     * <p/>
     * @return Seite
     * @param session Die Session-ID
     * @param model ModelMap
     * @param request Request
     * @throws Exception
     */
    @RequestMapping(value = "/load", method = RequestMethod.GET)
    @Secured({ "CONTENT_OWNER", "CONTENT_DENIE_CUSTOMER" })
    public String load(@RequestParam(value = "sessionid", required = false) Session session, ModelMap model, HttpServletRequest request) throws Exception {

        // Without a session the page still renders in Vorgangsverwaltung mode with only the global
        // attributes below.
        if (session != null) {
            // Any value other than true leads to AccessDeniedException, so a disabled
            // Vorgangsverwaltung blocks the page for this session.
            if (session.getSessionConfigMutable().isVorgangsverwaltungEnabled() != true) {
                throw new AccessDeniedException();
            }
            // Only the "authorization" step is moved forward. Sessions already at another step
            // keep it.
            if ("authorization".equals(session.getProcessStep())) {
                session.setProcessStep("vorgangsverwaltung");
            }
            model.addAttribute("session", session);
            model.addAttribute("guiProperties", baseservice.getFullListGuiProperties(session));
            model.addAttribute("customerstyles", customerstyles(session));
            model.addAttribute("user", userAccessor.getUser(session.getUser()));
        }
        // Always true here, whether or not a session was given.
        model.addAttribute("isVorgangsverwaltung", true);
        model.addAttribute("showImpressum", !messageSource.getMessage("impressum.text").equals(""));
        model.addAttribute("showProgress", sessionConfigImmutable.isShowProgress());
        return "index";
    }

    @RequestMapping(value = "/loadforoffline", method = RequestMethod.GET)
    public String loadForOffline(ModelMap model, HttpServletRequest request) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        String messagesJson = mapper.writeValueAsString(baseservice.messages(request).getMessages());
        model.addAttribute("messages", messagesJson);
        model.addAttribute("isVorgangsverwaltung", true);
        model.addAttribute("offline", true);
        return "index";
    }

    /**
     * @api.name Direktzugriff auf Einstellungen
     * <p/>
     * @api.description Zeigt die Einstellungsseite an.
     * @api.tags SEITEN
     * <p/>
     * @return Seite
     * @param session Die Session-ID
     * @param callbackurl Callback-URL
     * @param model ModelMap
     * @param request Request
     * @throws Exception
     */
    @RequestMapping(value = "/einstellungen", method = RequestMethod.GET)
    @Secured("CONTENT_OWNER")
    public String einstellungen(@RequestParam("sessionid") Session session, @RequestParam(value = "callbackurl", required = false) String callbackurl, ModelMap model, HttpServletRequest request) throws Exception {
        // Touching the session counts opening the settings page as session activity.
        session.touch();
        // Without a callbackurl the browser's Referer header is used as the return target, and it
        // may be null.
        model.addAttribute("callbackurl", callbackurl != null ? callbackurl : request.getHeader("referer"));
        model.addAttribute("session", session);
        model.addAttribute("guiProperties", baseservice.getFullListGuiProperties(session));
        model.addAttribute("securityInfo", securityInfo);
        model.addAttribute("user", userAccessor.getUser(session.getUser()));
        model.addAttribute("locale", RequestContextUtils.getLocale(request).getLanguage().toString());
        return "einstellungen";
    }

    /**
     * @api.name Direktzugriff auf Hilfe
     * <p/>
     * @api.description Zeigt die Hilfeseite an.
     * @api.tags SEITEN
     * <p/>
     * @return Seite
     * @param model ModelMap
     * @param request Request
     * @throws Exception
     */
    @RequestMapping(value = "/hilfe", method = RequestMethod.GET)
    public String hilfe(ModelMap model, HttpServletRequest request) throws Exception {
        // The help page is always rendered in non-extern mode. Hiding the fill-out section comes
        // from global config, not from a session.
        model.addAttribute("extern", false);
        model.addAttribute("hideFillOut", sessionConfigImmutable.isHideHelpFillOut());
        return "hilfe";
    }

    /**
     * Renders the client error page for both the normal and the extern path without reading the
     * request.
     */
    @RequestMapping(value = { "/clienterror", "/extern/clienterror" }, method = RequestMethod.GET)
    public String clienterror(HttpServletRequest request) {
        return "clienterror";
    }

    @RequestMapping(value = "/pdffields", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody
    @Secured("CONTENT_OWNER")
    String pdffieldsasjson(@RequestParam("sessionid") SessionLoadable sessionload, @RequestParam("docid") String docid, ModelMap model, HttpServletRequest request) throws Exception {

        // The session is resolved through SessionLoadable, and the document is looked up by docid
        // only when a session exists.
        Session session = sessionload.getSession();

        Document document = null;
        if (session != null) {
            document = session.getDocument(docid);
        }

        // Converts the document's PDF form fields to JSON with FormConverter. The owner password
        // is passed as bytes in the platform default charset when it is non-empty, otherwise null.
        // A missing session or document gives a plain error string in the body instead of an error
        // status.
        if (document != null)
            return new FormConverter().convert(document.getDocumentStorage().createInputStream(), (StringUtils.isNotEmpty(document.getOwnerPasswordForReading()) ? document.getOwnerPasswordForReading().getBytes() : null));
        else
            return "Cannot read Fileinputstream. Session or Document may be null.";
    }

    /**
     * Returns the customer style text for the session, or "" when no external properties URL is
     * set or loading it fails with an IOException. Callers can therefore always put the result
     * into the model.
     */
    public String customerstyles(Session session) {

        if (session.getSessionConfigMutable().getExternalPropertiesURL() != null && session.getSessionConfigMutable().getExternalPropertiesURL().length() > 0) {
            try {
                return externalPropertiesParser.getProperty(session.getSessionConfigMutable().getExternalPropertiesURL());
            } catch (IOException e) {
                // A failed load is only logged. The page still renders with empty styles.
                Log.jlog.warn("Error loading customer-styles", e);
            }
        }
        return "";
    }

    /**
     * @api.name Direktzugriff auf Speichern der Session im Cluster
     * <p/>
     * @api.description Kann von der insign.js Applikation von Zeit zu Zeit, wenn keine Aktivitäten des Nutzers festgestellt werden, aufgerufen werden
     * @api.tags SEITEN
     * @api.exclude
     * <p/>
     * @param session Die Session-ID
     */
    @ResponseBody
    @RequestMapping(value = "/savesession", method = { RequestMethod.GET, RequestMethod.POST })
    @Secured("CONTENT_OWNER")
    public JSONBasicResult saveSession(@RequestParam("sessionid") Session session, @RequestBody JSONClientInfo clientInfo, HttpServletRequest request) throws SessionNotFoundException {

        // Without balancing nothing is stored, but the response still reports success.
        JSONBasicResult ret = new JSONBasicResult();

        // Speichere Session im Cluster, sofern Balancing aktiv ist
        if (balancingCookieHelper.isBalancingActive()) {
            Log.jlog.debug("Persist session for cluster " + session.getId());
            getBaseservice().getSessionAccessor().saveSession(session.getId());
        }

        // Error code 0 with message "OK" is the success result the client receives.
        ret.setError(0);
        ret.setMessage("OK");
        return ret;
    }

    /**
     * @api.name Dummy Form Submit
     * <p/>
     * @api.description Nimmt ein leeres Formular entgegen
     * @api.tags SEITEN
     * @api.exclude
     * <p/>
     */
    @ResponseBody
    @RequestMapping(value = "/dummyformsubmit", method = { RequestMethod.GET, RequestMethod.POST })
    public void dummyformsubmit() {
    }

    /**
     * One can post to this method using the val parameter in different encodings and see if an error appears.
     * 
     * @param param
     * @return
     * @throws Exception
     */
    @de.is2.sign.service.rest.json.DocumentedType("Systemprüfung für URI Encoding")
    @RequestMapping(value = "/checkencoding", method = { RequestMethod.POST, RequestMethod.GET }, produces = { "text/html" })
    public @ResponseBody
    String systemcheckURIEncodingCheck(@RequestParam("val") String param) throws Exception {
        // Succeeds only when the container decoded the parameter as exactly the three umlaut
        // characters. Any other decoding throws, and handleExceptions turns the exception into the
        // error response.
        if (param.equals("öäü"))
            return "OK";
        else
            throw new Exception("Encoding check failed");
    }

    /**
     * Catches any exception from this controller's handlers, such as
     * SessionAbgeschlossenException, AccessDeniedException or the encoding check failure, and
     * delegates the response to the base service.
     */
    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception {
        getBaseservice().handleExceptions(request, response, exp);
    }

    /**
     * The accessors below read and replace the injected collaborators. Setting one after startup
     * changes what every later request uses, because the controller is a shared instance.
     */
    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public IS2MessageSource getMessageSource() {
        return messageSource;
    }

    public void setMessageSource(IS2MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public AnnotationProcessor getAnnotationProcessor() {
        return annotationProcessor;
    }

    public void setAnnotationProcessor(AnnotationProcessor annotationProcessor) {
        this.annotationProcessor = annotationProcessor;
    }

    public void setSecurityInfo(SecurityInfo securityInfo) {
        this.securityInfo = securityInfo;
    }

    public SecurityInfo getSecurityInfo() {
        return securityInfo;
    }

    public InSignExternalPropertiesParser getExternalPropertiesParser() {
        return externalPropertiesParser;
    }

    public void setExternalPropertiesParser(InSignExternalPropertiesParser externalPropertiesParser) {
        this.externalPropertiesParser = externalPropertiesParser;
    }

    public InSignConfigurationService getConfigurationService() {
        return configurationService;
    }

    public void setConfigurationService(InSignConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    /**
     * Handlers call this getter for session access, callbacks, accounting and exception handling,
     * while other places read the field directly.
     */
    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    public void setPairingStore(PairingStore pairingStore) {
        this.pairingStore = pairingStore;
    }

    public PairingStore getPairingStore() {
        return pairingStore;
    }

    public void setServerSideCallback(ServerSideCallback serverSideCallback) {
        this.serverSideCallback = serverSideCallback;
    }

    public ServerSideCallback getServerSideCallback() {
        return serverSideCallback;
    }

    public List<Resource> getDefaultLocations() {
        return defaultLocations;
    }

    public void setDefaultLocations(List<Resource> defaultLocations) {
        this.defaultLocations = defaultLocations;
    }

    public ResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public void setPlaceholderResolver(PlaceholderResolver placeholderResolver) {
        this.placeholderResolver = placeholderResolver;
    }

    public PlaceholderResolver getPlaceholderResolver() {
        return placeholderResolver;
    }

}
