/*
 * Decides method-level access to signing sessions for calls secured with attributes starting with
 * CONTENT_. voteExtended strips that prefix and calls getAuthValues to collect session ids,
 * pairing token and user from the invoked method's annotated arguments. It then picks one check
 * path: a controller only needs the first session to load, and OWNER calls go through
 * checkSessionAccess, which dispatches to a pairing-token, extern-token or Spring-session check.
 * Two differing ids lead to checkAccessFromOtherSession instead. Checks mostly return true or
 * throw an AccessException subclass, and several write the current Spring session id into the
 * session or extern user, so the first accepted caller binds it.
 */
package de.is2.sign.security;

import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.MobileTemporary;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.model.accessor.SessionNodeDAO;
import de.is2.sign.service.model.accessor.SessionNotFoundException;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.util.BalancingCookieHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;

public class SessionAccessVoter implements ExtendedAccessDecisionVoter<Object> {

    /**
     * Marker for the attributes this voter handles: supports accepts only attributes that start
     * with it, and voteExtended strips it, so CONTENT_OWNER becomes OWNER.
     */
    private static final String PREFIX = "CONTENT_";

    /**
     * Supplies the caller's kind (extern user or controller) and the authenticated extern user,
     * and is consulted on nearly every path.
     */
    @Autowired
    @Qualifier("securityInfo")
    private SecurityInfo securityInfo;

    /**
     * Answers whether a user is berater or kunde for a pairing token, and holds the temporary
     * mobile pairings.
     */
    @Autowired
    private PairingStore pairingStore;

    @Autowired
    @Qualifier("userAccessor")
    private UserAccessor userAccessor;

    /**
     * Ends the login whenever an extern token or a session binding does not match.
     */
    @Autowired
    @Qualifier("logoutService")
    private LogoutService logoutService;

    /**
     * Source of in-memory and stored sessions, extern users, token data and node records.
     */
    @Autowired
    @Qualifier("sessionAccessor")
    private SessionAccessor sessionAccessor;

    /**
     * Gives access to the current HTTP request and session, and resolves sessions for pairing
     * tokens.
     */
    @Autowired
    @Qualifier("inSignBaseService")
    private InSignBaseService baseservice;

    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
        // Always returns 0 whatever the input; every real decision is made in voteExtended, which
        // may also throw instead of voting.
        return 0;
    }

    @Override
    public int voteExtended(Authentication authentication, Object object, Collection<ConfigAttribute> attributes)  throws AccessException{
        // abstain
        String method = "unknown";
        // The method text is used only for the debug log; an object that is not an invocation
        // keeps "unknown".
        if (object instanceof MethodInvocation) {
            method = ((MethodInvocation)object).getMethod().toString();
        }
        int rv = ACCESS_ABSTAIN;
        HashSet<String> attribs = new HashSet<>();
        // Only prefixed attributes are kept, and in a set, so a duplicate attribute counts once.
        for (ConfigAttribute attribute : attributes) {
            if (this.supports(attribute)) {
                attribs.add(attribute.getAttribute().substring(PREFIX.length()));
            }
        }

        Log.jlog.debug("SessionAccessVoter: check for "+method+" attribs "+StringUtils.join(attribs,','));
        // From here the default result is denial; apart from the early returns, only the OWNER
        // path below can turn it into a grant.
        rv = ACCESS_DENIED;
        MethodInvocation methodInvocation = (MethodInvocation)object;

        AuthValues authValues = getAuthValues(methodInvocation);
        // ALLOWNULLSESSION grants only when no id at all was collected; with any id present, the
        // normal checks still run.
        if(attribs.contains("ALLOWNULLSESSION") && authValues.getSessionid().length==0){
            Log.jlog.debug("SessionAccessVoter: GRANTED");
            return  ACCESS_GRANTED;
        }
        // 1. Fehler: Keine sessionid
        if (authValues.getSessionid().length == 0 && false == securityInfo.isExternUser() && authValues.getPairingToken()==null) {
            Log.jlog.debug("SessionAccessVoter: No sessionid found in request");
            throw new NoSessionException();
        }
        // DENIE_CUSTOMER rejects extern users before any session lookup, by throwing rather than
        // by a denied vote.
        if (attribs.contains("DENIE_CUSTOMER")&& securityInfo.isExternUser()) {
            Log.jlog.debug("SessionAccessVoter: Access denied to customer");
            throw new AccessDeniedException();
        }

        // A controller skips the OWNER check: loading the first session is enough, and a missing
        // one throws NoSessionException.
        if (securityInfo.isUserAController()) {
            checkSessionAccessForController(authValues);
            return ACCESS_GRANTED;
        }
        // Without OWNER, and for a caller that is not a controller, the result stays denied.
        if (attribs.contains("OWNER")) {
            Log.jlog.debug("SessionAccessVoter: CHECK OWNER");
            if (checkSessionAccess(authValues,attribs)) {
                // Grants directly unless exactly two different ids were collected; e.g. ["A","A"]
                // or ["A"] is granted, while ["A","B"] goes to the cross-session check.
                if (authValues.getSessionid().length != 2 || false != authValues.getSessionid()[0].equals(authValues.getSessionid()[1])) {
                    Log.jlog.debug("SessionAccessVoter: ELSE GRANTED");
                    rv = ACCESS_GRANTED;
                } else {
                    // Hier ist ein Sonderfall: Die Session soll quasi über
                    // einen zweiten Request, in diesem Falls die
                    // Vorgangsverwaltung, aufgerufen werden. Das bedeutet aber
                    // auch, dass gleichzeitig eine Vorgangsverwalungssession
                    // existieren muss, zu der der Nutzer gehört.
                    if (securityInfo.isExternUser()) {
                        Log.jlog.debug("SessionAccessVoter: DENIE BECAUSE IS CUSTOMER");
                        throw new AccessDeniedException();
                    } else {
                        // Index 1 is the session being opened and index 0 the managing session,
                        // because getAuthValues puts SessionAuthorizing ids first; e.g. ids
                        // ["V","S"] check access to S from V.
                        if(checkAccessFromOtherSession(authValues.getSessionid()[1],authValues.getSessionid()[0],RequestContextHolder.currentRequestAttributes().getSessionId())){
                            Log.jlog.debug("SessionAccessVoter: CHECK OTHER - GRANTED");
                            rv=ACCESS_GRANTED;
                        }
                    }
                }
            }
        }
        return rv;
    }

    /**
     * Per-call carrier for what getAuthValues extracts, with accessors generated by Lombok. After
     * getAuthValues, sessionid is never null, but it may be empty or contain null entries.
     */
    @lombok.Data
    public class AuthValues{
        private String springSessionID;
        private String[] sessionid;
        private String user;
        private String pairingToken;
    }
    /**
     * Reads session ids, pairing token and user from the invocation's arguments, pairing each
     * argument with its parameter annotations by index. Null arguments are skipped; for token and
     * user, a later argument overwrites an earlier one.
     */
    protected AuthValues getAuthValues(MethodInvocation methodInvocation) {
        LinkedList<String> sessionids = new LinkedList<>();
        Object[] args =   methodInvocation.getArguments();
        Annotation[][] annotslist = methodInvocation.getMethod().getParameterAnnotations();
        AuthValues retValues = new AuthValues();
        // The Spring session id comes from the current request context, so this must run on a
        // thread bound to a request.
        retValues.setSpringSessionID(RequestContextHolder.currentRequestAttributes().getSessionId());

        for (int i = 0;i<args.length;i++) {
            Object arg = args[i];
            if (arg == null) {
                continue;
            }
            Set<Class> annots = new HashSet<>();
            for(Annotation elem:annotslist[i]){
                annots.add(elem.annotationType());
            }

            if (annots.contains(RequestBody.class)) {

                try {
                    // Request bodies are probed by reflection for a declared field named
                    // sessionid. getDeclaredField does not see inherited fields, a missing field
                    // is silently ignored, and a null value is still appended.
                    Field idField = arg.getClass().getDeclaredField("sessionid");
                    idField.setAccessible(true);
                    String id = (String) idField.get(arg);
                    sessionids.addLast(id);
                } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
                }
                try {
                    // pairingToken and user are probed the same way, each independently, so a body
                    // may supply any subset of the three.
                    Field idField = arg.getClass().getDeclaredField("pairingToken");
                    idField.setAccessible(true);
                    String pairingToken = (String) idField.get(arg);
                    retValues.setPairingToken(pairingToken);
                } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
                }
                try {
                    Field idField = arg.getClass().getDeclaredField("user");
                    idField.setAccessible(true);
                    String user = (String) idField.get(arg);
                    retValues.setUser(user);
                } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
                }

            }
            if(annots.contains(RequestParam.class)){

               // Request parameters add ids by type: a Session adds its id unconditionally, while
               // a SessionLoadable adds its id only when it is non-empty.
               if (arg instanceof  Session) {
                   String id = ((Session)arg).getId();
                   sessionids.addLast(id);
                }
                if (arg instanceof SessionLoadable) {
                    String id = ((SessionLoadable)arg).getSessionid();
                    if( id != null && false==id.isEmpty()){
                        sessionids.addLast(id);
                    }
                }
                if (arg instanceof SessionAuthorizing) {
                    String id = ((SessionAuthorizing)arg).getSessionid();
                    // SessionAuthorizing ids go to the front, making them index 0, which
                    // voteExtended and the checks treat as the primary id.
                    sessionids.addFirst(id);
                }
                // Parameters named pairingtoken or user, compared case-insensitively, set those
                // values from the argument's toString.
                for(Annotation elem:annotslist[i]){
                    if(elem.annotationType().equals(RequestParam.class)){
                        if (((RequestParam)elem).value().equalsIgnoreCase("pairingtoken")) {
                            retValues.setPairingToken(arg.toString());
                        }
                        if (((RequestParam)elem).value().equalsIgnoreCase("user")) {
                            retValues.setUser(arg.toString());
                        }
                    }
                }
            }

        }
        // Example: a SessionLoadable with "S" followed by a SessionAuthorizing with "V" yields
        // ["V","S"].
        retValues.setSessionid(sessionids.toArray(new String[0]));

        return retValues;
    }

    /*
     * Prüft den Zugriff je nach Anfrage über den Pairing-Token,
     * als externer Nutzer bzw. per Token oder über die Spring-Session.
     */
    protected boolean checkSessionAccess(AuthValues authValues,HashSet<String> attribs) throws AccessException {

        // Priority order: a non-blank pairing token wins; next comes any extern indicator (extern
        // user, token request parameter, or externtokendata in the HTTP session); only otherwise
        // is the first id checked against the Spring session.
        HttpServletRequest req = baseservice.getRequestService().getCurrentHttpRequest();
        String token = req.getParameter("token");
        ExternTokenData tokenData = (ExternTokenData) req.getSession().getAttribute("externtokendata");

        // A whitespace-only pairing token counts as absent here, although its non-null value
        // already let the call past the no-session check in voteExtended.
        if(authValues.getPairingToken()!=null && authValues.getPairingToken().trim().length()!=0){
            return checkSessionAccessByPairingToken(authValues,attribs);
        } else {
            if (securityInfo.isExternUser() || token !=null || tokenData!=null ) {


                return checkSessionAccessforExtern(authValues,token,tokenData);
            } else {
                // Only the first id is checked on this path; a second id is handled in
                // voteExtended.
                if(authValues.getSessionid()!=null){
                    return checkSessionAccessBySpringSession(authValues.getSessionid()[0], authValues.getSpringSessionID());
                }
                return false;

            }
        }
    }

    /**
     * Returns true only through loggedinByToken or checkSessionExtern. A mismatching URL token
     * logs out and returns false, and a missing session or extern user throws NoSessionException.
     */
    private boolean checkSessionAccessforExtern(AuthValues authValues,String token,ExternTokenData tokendata) throws AccessException{
        String springSessionID = authValues.getSpringSessionID();
        // An empty token parameter is treated like none, so only the token data stored in the HTTP
        // session is tried.
        boolean hasParamToken = (token != null && false == token.isEmpty());
        if(false==hasParamToken){
           if(loggedinByToken(tokendata,springSessionID)){
               return true;
           }
        }
        if (hasParamToken) {
            ExternTokenData externTokenData = sessionAccessor.findExternTokenData(token);
            AutenticatedExternUser eXTUSER = securityInfo.getExternUSER();

            ExternTokenData externTokenDataAuthenticated = eXTUSER != null?eXTUSER.getExternTokenData(): null;
            //Prüfe, ob Token mit angemeldetem User der UserID und angemeldeter SessionID reusltiert

            if(externTokenData!=null && externTokenDataAuthenticated!=null && externTokenDataAuthenticated.getUserid().equals(externTokenData.getUserid())
                    && externTokenDataAuthenticated.getSessionid().equals(externTokenData.getSessionid())
                    ){

                Session session = null;

                if (BooleanUtils.isTrue(externTokenData.getSingleSignOnEnabled())) {
                    // bei Single-Sign-On kann ein eMail Link durchgeklickt werden, obwohl er nochmal in einer anderen Session über einen Einmaltoken aus der statischen Session gestarted wurde
                    // präferiert muss wieder in der vorhanden Session gespielt werden.
                    session = sessionAccessor.loadSession(externTokenDataAuthenticated.getSessionid(),null,null);
                    // The extern user is looked up in the authenticated session and gets the
                    // current Spring session id, which binds that user to this browser session.
                    ExternUser extuser = sessionAccessor.findExternUser( externTokenDataAuthenticated.getSessionid(),externTokenData.getUserid());

                    if (session != null && extuser!=null) {
                        extuser.setSpringSessionID(springSessionID);
                        // BooleanUtils.isFalse is true only for an explicit false, so a null
                        // tokenused is neither marked nor saved. A failed save is logged, and
                        // access continues.
                        if (BooleanUtils.isFalse(extuser.getTokenused())) {
                            extuser.setTokenused(true);
                            try {
                            sessionAccessor.saveSession(session.getId());
                            } catch (SessionNotFoundException ex) {
                                Log.jlog.error(ex);
                            }
                        }
                        return checkSessionExtern(session);

                    } else {
                        throw new NoSessionException();
                    }
                } else {
                    /* Spezialfall für customer:
                            Wird ein Token bei einer offen den Sessionkonstellation verwendet,
                            so wird die Session gar nicht verwendet,
                            sondern eine extra Session nur für den Einmaltoken erzeugt
                            und mit der offenen SessionID in der tokendata gerkoppelt.
                            Daher benutze immer die sessionid in der tokendata
                            */
                    if(sessionAccessor.getSession(externTokenDataAuthenticated.getSessionid())==null){
                        // A session not held in memory is loaded; either way, it is the session
                        // named by the authenticated token data.
                        session = sessionAccessor.loadSession(externTokenDataAuthenticated.getSessionid(),null,null);
                    } else {
                        session = sessionAccessor.getSession(externTokenDataAuthenticated.getSessionid());
                    }


                    // The extern user comes from the session named by the token data in the HTTP
                    // session, and a null Spring session id also ends in NoSessionException.
                    ExternUser extuser  = sessionAccessor.findExternUser( tokendata.getSessionid(),externTokenData.getUserid());
                    if (session != null && extuser!=null && springSessionID!=null) {
                        extuser.setSpringSessionID(springSessionID);
                        try {
                            sessionAccessor.saveSession(session.getId());
                        } catch (SessionNotFoundException ex) {
                            Log.jlog.error(ex);
                        }
                        return checkSessionExtern(session);
                    } else {
                        throw new NoSessionException();
                    }
                }

            }else
                {                    // Token uneindeutig oder falsch. SICHERHEITSLOGOUT
                Log.jlog.debug("Token stimmt nicht mit User oder Session überein. --> Abmelden TODO: und Redirect to Login");
                // The logout does not throw, so control falls through to return false and
                // voteExtended denies.
                logoutService.logout();
            }
        }

        return false;
    }
    /**
     * Accepts an earlier token login when the extern user in the stored token data is bound to
     * this Spring session. A session not held in memory returns false without being loaded.
     */
    private boolean loggedinByToken(ExternTokenData tokendata,String springSessionID) throws NoSessionException,SessionLockedException{
        if (tokendata==null) {
            return false;
        }
        Session session = sessionAccessor.getSession(tokendata.getSessionid());
        if (session != null) {
            ExternUser extuser  = sessionAccessor.findExternUser(tokendata.getSessionid(), tokendata.getUserid());
            if (extuser != null && extuser.getSpringSessionID() != null && extuser.getSpringSessionID().equals(springSessionID)) {
                // Expired sessions are still accepted once abgeschlossen is set; only expired
                // sessions without it are refused.
                if (session.isExpired() && false == session.isAbgeschlossen()) {
                    throw new NoSessionException();

                }
                return true;
            } else {
                logoutService.logout();
                // Example: an extern user bound to S1 and a request from S2 means logout, then
                // SessionLockedException. An unbound extern user is locked the same way when the
                // current id is non-null; a missing extern user just returns false after the
                // logout.
                if(extuser != null && springSessionID!=null){
                    if(false==springSessionID.equals(extuser.getSpringSessionID())){
                        throw new SessionLockedException();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks that sessionID belongs to the caller's Spring session, and lets the caller claim a
     * session that is still unbound. It returns true or throws NoSessionException, never false.
     */
    protected boolean checkSessionAccessBySpringSession(String sessionID,
            String springSessionID) throws AccessException {

        // 2. Fehler: Keine valide Session
        Session session = sessionAccessor.getSession(sessionID);
        if (session == null) {
            SessionNodeDAO sessionNodeDAO = sessionAccessor.getSessionNodeDAO();
            BalancingCookieHelper balancingCookieHelper = sessionNodeDAO.getBalancingCookieHelper();
            // With load balancing, a session missing here but registered to another worker node
            // passes. No node, or this node, means the session should exist locally, so it is
            // refused; without balancing, the missing session is refused below.
            if (balancingCookieHelper.isBalancingActive()) {
                // Liegt die Session auf einem anderen Knoten, wird der Zugriff hier durchgelassen.
                SessionNode node = sessionNodeDAO.findNodeForSession(sessionID);
                if (node == null || node.getNode().equals(balancingCookieHelper.getWorkerID())) {
                    Log.jlog.debug("SessionAccessVoter: checkSessionAccessBySpringSession: SESSION must no be here.");
                    throw new NoSessionException();
                }
                return true;
            }

        }
        if (session == null) {
            Log.jlog.debug("SessionAccessVoter: checkSessionAccessBySpringSession: DENIE NOSESSION");
            throw new NoSessionException();
        }
        // 3. Fehler: Der SpringSessionID passt nicht zur session
        if(securityInfo.isUserAController()){
            // Controllers only need an existing session; no Spring-session binding is checked or
            // set for them.
            Log.jlog.debug("SessionAccessVoter: checkSessionAccessBySpringSession: Return "+(session!=null));
            return session!=null;
        }else{
            // An unbound session first admits any extern user already bound to this Spring
            // session. Otherwise the caller claims the session by writing its own id, so the first
            // caller owns it and later callers with other ids are refused.
            if (session.getSpringSessionID() == null) {
                Set<ExternUser> externUserList = session.getExternUserList();
                for (ExternUser ext : externUserList) {
                    Log.jlog.debug("extUserID:" + ext.getSpringSessionID() + ":" + springSessionID);
                    if (ext.getSpringSessionID() != null && ext.getSpringSessionID().equals(springSessionID)) {
                        return true;
                    }
                }
                session.setSpringSessionID(springSessionID);
            }
            // A null Spring session id is always refused, even right after claiming. E.g. a
            // session bound to S1 passes a request from S1, while a request from S2 throws.
            if (springSessionID != null && false!=session.getSpringSessionID().equals(springSessionID)) {
                if (session.isExpired() && false == session.isAbgeschlossen()) {
                    throw new NoSessionException();

                }
                return true;
            } else {
                throw new NoSessionException();
            }
        }
    }

    /**
     * Lädt die Sessions eines Controllers und verweigert den Zugriff, wenn die erste nicht existiert.
     *
     * @param authValues
     * @throws AccessException
     */
    protected void checkSessionAccessForController(AuthValues authValues) throws AccessException {
        // 2. Fehler: Keine valide Session
        Session session = sessionAccessor.loadSession(authValues.getSessionid()[0],null,null);
        if (session == null) {
            Log.jlog.debug("SessionAccessVoter: checkSessionAccessForController: DENIE NOSESSION");
            throw new NoSessionException();
        }
        // A non-empty second id is loaded too, but that result is not checked, so only the first
        // session decides.
        if(authValues.getSessionid().length>1 &&authValues.getSessionid()[1]!=null &&  !authValues.getSessionid()[1].equals("")){
            sessionAccessor.loadSession(authValues.getSessionid()[1],null,null);
        }

    }



    /**
     * Validates a pairing token by the user's role in the pairing store. Without
     * ALLOWPAIRINGTOKENONLY, the first id's session must exist and not be expired, and either role
     * grants. With it, no session is checked and only a berater grants, so a kunde gets false.
     */
    protected boolean checkSessionAccessByPairingToken(AuthValues authValues,HashSet<String> attribs) throws AccessException {
        boolean berater = pairingStore.isBerater(authValues.getUser(), authValues.getPairingToken());
        boolean kunde = pairingStore.isKunde(authValues.getUser(), authValues.getPairingToken());

        if(false==attribs.contains("ALLOWPAIRINGTOKENONLY")){
            Session session = baseservice.getSession(baseservice.getSessionidFromExternToken(authValues.getSessionid()[0]));
            if(session==null){
                Log.jlog.debug("access denied: checkSessionAccessByPairingToken");
                throw new NoSessionException();
            }
            // Expiry refuses the session here even when it is marked abgeschlossen.
            if(session.isExpired()){
                Log.jlog.debug("access denied: checkSessionAccessByPairingToken session is expired");
                throw new NoSessionException(); 
            }
            if(securityInfo.isUserAController()){
                return session!=null;
            }

            MobileTemporary mobileTemporary = pairingStore.getTemporaryMobileByPairingToken(authValues.getPairingToken());
            // For a MobileTemporary whose applos flag is true, the request's Spring session must
            // equal the one stored with it; a null flag counts as false.
            if(null != mobileTemporary && BooleanUtils.isTrue(mobileTemporary.getApplos())){
                if(!RequestContextHolder.currentRequestAttributes().getSessionId().equals(mobileTemporary.getSpringSessionID())){
                    throw new NoSessionException();
                }
            }

            if(kunde || berater){
                return setPairingTokenToHttpSession(authValues.getPairingToken());
            }
        }else if(berater){
            return setPairingTokenToHttpSession(authValues.getPairingToken());
        }

        return false;
    }

    /**
     * Stores the token under authvaluespairingtoken in the current HTTP session and always returns
     * true, so callers return its result as the grant.
     */
    private boolean setPairingTokenToHttpSession(String pairingToken){
        baseservice.getRequestService().getSessionfromCurrentRequest().setAttribute("authvaluespairingtoken", pairingToken);
        return true;
    }

    /**
     * Extern users may use only sessions flagged extern and get SessionLockedException otherwise;
     * a caller that is not extern is logged out and denied. Never returns false.
     */
    protected boolean checkSessionExtern(Session session) throws AccessException {
        if (securityInfo.isExternUser()) {
            if (session.isExtern()) {

                return true;
            } else {
                throw new SessionLockedException();
            }
        } else {
            logoutService.logout();
            throw new AccessDeniedException();
        }
    }

    /**
     * Grants access to sessionid when it is opened from the managing session idVorgangsverwaltung.
     * Both must belong to the same user, checked against the in-memory managing session or, under
     * balancing when it is absent, against its node record. Ends by binding the current Spring
     * session or by throwing.
     */
    public boolean checkAccessFromOtherSession(String sessionid,String idVorgangsverwaltung, String springSessionID) throws AccessException {
        if (securityInfo.isExternUser()) {
            throw new AccessDeniedException();
        }

        Session session = sessionAccessor.getSession(sessionid);
        Session vorgangsverwaltungSession = sessionAccessor.getSession(idVorgangsverwaltung);
        SessionNodeDAO sessionNodeDAO = sessionAccessor.getSessionNodeDAO();
        BalancingCookieHelper balancingCookieHelper = sessionNodeDAO.getBalancingCookieHelper();        
        if (session == null) {
            // 2 FÄLLE:
            // 1 Vorgangsverwaltungssession ist vorhanden. Dann muss verglichen werden plausibilitätsprüfung
            //      a- Session ist auf der Maschine vorhanden und das über URL-Rewriting mitgesendete Cookie stimmt nicht
            //      b- Session ist auf der Maschine nicht vorhanden und das über URL-Rewriting mitgesendete Cookie stimmt nicht
            // 2 Vorgangsverwaltungssession ist nicht vorhanden. Dann muss aus der DB der Owner der Vorgangssession bestimmt werden.

            String otherOwner;
            Session otherSession = sessionAccessor.getSession(idVorgangsverwaltung);
            if(otherSession!=null){

                Log.jlog.debug("checkAccessFromOtherSession owner taken from " + idVorgangsverwaltung);
                otherOwner = otherSession.getUser();
            } else
            {

                Log.jlog.debug("checkAccessFromOtherSession owner taken from " + sessionid);
                otherOwner = sessionAccessor.getSessionOwnerFromDB(sessionid);
            }
            // An unknown owner is refused before anything is loaded from storage.
            if (otherOwner == null) {
                Log.jlog.debug("access denied: checkAccessFromOtherSession owner of " + sessionid + " cannot be determined.");
                throw new AccessDeniedException();
            }
            // Example: with the managing session absent and balancing on, its node record must
            // exist and carry the owner's user id; with balancing off, an absent managing session
            // is always refused.
            if (vorgangsverwaltungSession == null && balancingCookieHelper.isBalancingActive() ) {
                SessionNode node = sessionNodeDAO.findNodeForSession(idVorgangsverwaltung);
                if (node == null || false == node.getUserID().equals(otherOwner)) {
                    throw new AccessDeniedException();
                }
            } else if (vorgangsverwaltungSession == null || false == vorgangsverwaltungSession.getUser().equals(otherOwner)) {
                throw new AccessDeniedException();
            }
            // Loading happens only after the ownership checks above have passed.
            session = sessionAccessor.loadSession(sessionid, null,null);
        }

        if (session == null) {
            Log.jlog.debug("access denied: checkAccessFromOtherSession session ist not there and cannot be found in db.");

            throw new NoSessionException();
        }
        if (false == session.isExtern() && securityInfo.isExternUser()) {
            throw new SessionLockedException();
        }

        // The ownership check is repeated against the session's own user, which also covers a
        // session that was already in memory.
        if (vorgangsverwaltungSession == null && balancingCookieHelper.isBalancingActive() ) {
            SessionNode node = sessionNodeDAO.findNodeForSession(idVorgangsverwaltung);
            if (node == null || false == node.getUserID().equals(session.getUser())) {
                throw new AccessDeniedException();
            }
        } else if (vorgangsverwaltungSession == null || false == vorgangsverwaltungSession.getUser().equals(session.getUser())) {
            throw new AccessDeniedException();
        }
        // Binding the current Spring session lets later Spring-session checks for this caller
        // pass; for a controller the binding is cleared again, leaving the session unclaimed.
        session.setSpringSessionID(RequestContextHolder.currentRequestAttributes().getSessionId());
        if(securityInfo.isUserAController()){
            // tricky: UserAController
            session.setSpringSessionID(null);
        }
        return  true;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        // Every secured object type is accepted; filtering happens per attribute.
        return  true;
    }

    @Override
    public boolean supports(ConfigAttribute attribute) {
        // Case-sensitive prefix test; attributes without CONTENT_ are ignored by voteExtended.
        if (attribute.getAttribute().startsWith(PREFIX)) {
            return true;
        }
        return false;
    }


}
