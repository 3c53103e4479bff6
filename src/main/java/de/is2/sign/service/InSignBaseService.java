/*
 * Shared Spring singleton helper for request handlers. It validates incoming objects with Bean
 * Validation plus the object's own IValidatable checks and turns the findings into a JSON-shaped
 * error string. It maps exceptions to either an HTTP error page response or a JSON body, depending
 * on whether the request looks like an AJAX call, and logs each with a random five-letter code
 * that is also shown to the user. It also builds callback URLs that carry the extern token, merges
 * configured and per-session GUI properties, and caches a base URL taken from the first suitable
 * request in a field shared by all callers.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.messages.IS2MessageSource;
import de.is2.sign.accounting.InSignCentralAccountingAdapter;
import de.is2.sign.configuration.AppConfiguration;
import de.is2.sign.configuration.ConfigurationElement;
import de.is2.sign.security.AccessException;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionSemaphore;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.req.RequestService;
import de.is2.sign.service.rest.json.IValidatable;
import de.is2.sign.service.rest.json.JSONExceptionResult;
import de.is2.sign.service.rest.json.JSONResult;
import de.is2.sign.service.rest.json.JSONSendDocuments;
import de.is2.sign.service.rest.json.JSONSpringMessages;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.Transient;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.dozer.DozerBeanMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * One instance serves every request, so the baseURL field and any setter change are seen by all
 * callers.
 */
@Component
@Scope("singleton")
public class InSignBaseService {
	@Autowired
	@Qualifier("dozerBeanMapper")
	private DozerBeanMapper dozerBeanMapper;

	@Autowired
	@Qualifier("validator")
	private Validator validator;

	@Autowired
	@Qualifier("securityInfo")
	private SecurityInfo securityInfo;

	@Autowired
	@Qualifier("inSignCentralAccountingAdapter")
	InSignCentralAccountingAdapter accountingAdapter;

	@Autowired
	private SecureRandomFactoryBean secureRandomFactoryBean;

	/**
	 * Bound to the same bean name as is2MessageSource; messages() reads through this field while
	 * the error handlers read through the other.
	 */
	@Autowired
	@Qualifier("is2MessageSource")
	protected IS2MessageSource messageSource;
	@Autowired
	private AppConfiguration appConfiguration;

	@Value("${devMode}")
	private boolean devMode;

	/**
	 * Per-session objects are handed out by getSemaphore, keyed by session id.
	 */
	@Autowired
	@Transient
	private transient SessionSemaphore sema;

	@Autowired
	@Qualifier("sessionAccessor")
	protected SessionAccessor sessionAccessor;
	
	@Autowired
	@Qualifier("is2MessageSource")
	private IS2MessageSource is2MessageSource;
	
	/**
	 * Null until trySettingBaseUrl succeeds; after that, the same value is returned to every
	 * caller.
	 */
	private String baseURL;
	
	@Autowired
	@Qualifier("requestService")
    private RequestService requestService;
	
	/**
	 * Returns normally when validateintern finds nothing; otherwise the JSON-shaped error text
	 * becomes the exception message.
	 */
	public void validate(final Object data) throws ValidationException {
	    		
            String message = this.validateintern(data);
            if (message != null) {
                    throw new ValidationException(message);
            }

	}
	
	/**
	 * Only the first request that gives a non-blank URL and URI sets the shared base URL; later
	 * calls just return it. A root-deployed app has an empty context path and gets the bare host URL.
	 */
	public String trySettingBaseUrl(HttpServletRequest request) {
	    if (request != null && StringUtils.isBlank(this.getBaseURL()) && StringUtils.isNotBlank(request.getRequestURL().toString()) && StringUtils.isNotBlank(request.getRequestURI())) {
                baseURL = StringUtils.removeEnd(request.getRequestURL().toString(), request.getRequestURI()) + request.getContextPath();
                Log.jlog.debug(String.format("RequestURL {%s}, RequestURI {%s}, ContextPath {%s}, Base URL {%s}", request.getRequestURL().toString(), request.getRequestURI(), request.getContextPath(), baseURL));
            }
	    return this.baseURL;
	}
		

	/**
	 * Creates the result through rettype's no-arg constructor and sets error 1 with the JSON error
	 * text, or error 0 with "OK". Any failure, including one thrown during validation, is logged
	 * and rethrown wrapped in a RuntimeException.
	 */
	@SuppressWarnings("unchecked")
	public <T extends JSONResult> T validate(final Object data,
			Class<? extends JSONResult> rettype) {
		try {
			JSONResult retinst = (JSONResult) rettype.newInstance();
			String message = this.validateintern(data);
			retinst.setError(message != null ? 1 : 0);
			retinst.setMessage(message != null ? message : "OK");
			return (T) retinst;
		} catch (Exception exp) {
			Log.jlog.fatal(exp);
			throw new RuntimeException("Unable to create JSONResult type", exp);
		}

	}

	/**
	 * Returns null when neither Bean Validation nor IValidatable reports anything. Otherwise it
	 * returns text of the form {"errors":[{"message":...,"path":...},...]}, with constraint
	 * violations first and IValidatable entries after them.
	 */
	protected String validateintern(final Object data) {
		final Set<ConstraintViolation<Object>> validationErrors = this
				.getValidator().validate(data);
		Map<String, String> validationMessages = new HashMap<String, String>();

		// The IValidatable map replaces the empty default, so the emptiness check below covers
		// both sources.
		if (data instanceof IValidatable) {
			validationMessages = ((IValidatable) data).validate();
		}

		if (validationErrors.isEmpty() && validationMessages.isEmpty()) {
			return null;
		}
		StringBuilder message = new StringBuilder();
		message.append("{\"errors\":[");
		// Shared by both loops, so a comma separates entries even where the constraint list ends
		// and the map entries begin.
		boolean first = true;
		for (ConstraintViolation<Object> error : validationErrors) {
			// a missing recipientsms is not reported as an error
			if (error.getPropertyPath().toString().equals("recipientsms")
					&& data instanceof JSONSendDocuments) {
				JSONSendDocuments docs = (JSONSendDocuments) data;
				if (docs.getRecipientsms() == null) {
					// If this is the only finding, the method returns null at once instead of
					// returning the already opened but empty errors array. With other findings
					// present, only this entry is skipped.
					if (validationErrors.size() == 1
							&& validationMessages.isEmpty()) {
						return null;
					} else {
						continue;
					}
				}
			}
			if (!first) {
				message.append(",");
			}
			first = false;

			message.append("{\"message\":\"" + error.getMessage() + "\"");
			message.append(",\"path\":\"" + error.getPropertyPath() + "\"}");
		}

		// Example: a map entry email -> invalid adds {"message":"invalid","path":"email"}. HashMap
		// order decides the order of these entries.
		for (Map.Entry<String, String> error : validationMessages.entrySet()) {
			if (!first) {
				message.append(",");
			}
			first = false;
			message.append("{\"message\":\"" + error.getValue() + "\"");
			message.append(",\"path\":\"" + error.getKey() + "\"}");
		}
		message.append("]}");
		Log.jlog.info("Validierungfehler: " + message);
		return message.toString();
	}

	/**
	 * Each branch stores a title and a message under lastErrortitle and lastErrormessage in the
	 * HTTP session before sendError, so a later error page can show them. The first matching
	 * instanceof branch wins: 400 for validation, 599 for access failures and closed sessions, and
	 * 500 for everything else.
	 */
	protected void handleExceptionsAsHTML(HttpServletRequest request,
			HttpServletResponse response, Exception exp) throws Exception {

		String msg;
		String code;
		if (exp instanceof ValidationException) {
			msg = "Validation error: "
					+ (exp.getMessage() != null ? exp.getMessage() : exp
							.toString());
			code = this.logUserErrorWithCode(msg, exp);
			msg += " (code " + code + ")";
			request.getSession().setAttribute(
					"lastErrortitle",
					is2MessageSource.getMessage("error.validation.title"));
			request.getSession().setAttribute("lastErrormessage", msg);
			response.sendError(HttpStatus.BAD_REQUEST.value(), msg);
		} else if (exp instanceof AccessDeniedException) {
			// The exception message is used as a message key. A null or "?" lookup result counts
			// as unresolved and falls back to the exception's own text.
			msg = is2MessageSource.getMessage(exp.getMessage());
			if (msg == null || msg.equalsIgnoreCase("?")) {
				msg = exp.getLocalizedMessage();
			}
			code = this.logUserErrorWithCode("Access denied: " + msg, exp);
			msg += " (code " + code + ")";
			request.getSession().setAttribute("lastErrortitle",
					is2MessageSource.getMessage("error.sessiontimeout.title"));
			request.getSession().setAttribute("lastErrormessage", msg);
			response.sendError(599, msg);
		} else if (exp instanceof AccessException) {
			msg = is2MessageSource.getMessage(exp.getMessage());
			if (msg == null || msg.equalsIgnoreCase("?")) {
				msg = exp.getMessage();
			}
			code = this.logUserErrorWithCode("Access denied: " + msg, exp);
			msg += " (code " + code + ")";
			request.getSession().setAttribute("lastErrortitle",
					is2MessageSource.getMessage("error.sessiontimeout.title"));
			request.getSession().setAttribute("lastErrormessage", msg);
			response.sendError(599, msg);
		} else if (exp instanceof SessionAbgeschlossenException) {
			// Unlike the other branches, this one neither logs nor appends an error code.
			msg = is2MessageSource.getMessage("error.sessionabgeschlossen");
			request.getSession().setAttribute(
					"lastErrortitle",
					is2MessageSource
							.getMessage("error.sessionabgeschlossen.title"));
			request.getSession().setAttribute("lastErrormessage", msg);
			response.sendError(599, msg);
		} else {
			Log.jlog.warn("Error handling http request", exp);
			msg = exp.getMessage() != null ? exp.getMessage() : exp.toString();
			code = this.logUserErrorWithCode(msg, exp);
			msg += " (code " + code + ")";
			request.getSession().setAttribute("lastErrortitle",
					"Es ist ein interner Fehler aufgetreten");
			request.getSession().setAttribute("lastErrormessage", msg);
			response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), msg);
		}
	}

	/**
	 * Uses the same classification as the HTML variant, but SessionAbgeschlossenException has no
	 * branch of its own and lands in the final 500 case. Only that final case logs the stack
	 * trace; the others log the message alone. Each status is passed as both the HTTP status and
	 * the JSON error value.
	 */
	protected void handleExceptionsAsJSON(HttpServletRequest request,
			HttpServletResponse response, Exception exp) throws Exception {

		String msg;
		String code;
		if (exp instanceof ValidationException) {
			msg = "Validation error: "
					+ (exp.getMessage() != null ? exp.getMessage() : exp
							.toString());
			code = this.logUserErrorWithCode(msg);
			msg += " (code " + code + ")";
			this.sendJSONResponse(request, response, exp, HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.value(), msg);
		} else if (exp instanceof AccessDeniedException) {
			msg = is2MessageSource.getMessage(exp.getMessage());
			if (msg == null || msg.equalsIgnoreCase("?")) {
				msg = exp.getLocalizedMessage();
			}
			code = this.logUserErrorWithCode(msg);
			msg += " (code " + code + ")";
			this.sendJSONResponse(request, response, exp, 599, 599, msg);
		} else if (exp instanceof AccessException) {
			msg = is2MessageSource.getMessage(exp.getMessage());
			if (msg == null || msg.equalsIgnoreCase("?")) {
				msg = exp.getLocalizedMessage();
			}
			code = this.logUserErrorWithCode(msg);
			msg += " (code " + code + ")";
			this.sendJSONResponse(request, response, exp, 599, 599, msg);
		} else {
			msg = is2MessageSource.getMessage(exp.getMessage());
			if (msg == null || msg.equalsIgnoreCase("?")) {
				msg = exp.getLocalizedMessage();
			}
			code = this.logUserErrorWithCode(msg, exp);
			msg += " (code " + code + ")";
			this.sendJSONResponse(request, response, exp, HttpStatus.INTERNAL_SERVER_ERROR.value(), HttpStatus.INTERNAL_SERVER_ERROR.value(), msg);
		}
	}

	/**
	 * exp must be non-null: it supplies the fallback message and always fills the trace field. The
	 * message is stripped of HTML before it is serialized with Jackson into the response writer.
	 */
	public void sendJSONResponse(HttpServletRequest request, HttpServletResponse response,
			Exception exp, int httpStatus, int jsonStatus, String message) throws IOException, JsonGenerationException, JsonMappingException {
		response.setStatus(httpStatus);
        response.setContentType("application/json");
        JSONExceptionResult value = new JSONExceptionResult();
        value.setError(jsonStatus);
        // strip html from the message
        String msgnohtml = (message != null ? message : (exp.getLocalizedMessage() != null ? exp.getLocalizedMessage() : exp.toString()));
        // replace <p> with dots and spaces
        msgnohtml = msgnohtml.replaceAll("<p>", ". ");
        // replace <br> with dots and spaces
        msgnohtml =msgnohtml.replaceAll("<br.*?>", ". ");
        // replace all other html tags
        msgnohtml =msgnohtml.replaceAll("\\<.*?\\>", "");
        // The p and br tags are turned into ". " before the catch-all tag removal runs; otherwise
        // their text would run together. Example: "Fehler<br/>Bitte neu" becomes "Fehler. Bitte
        // neu".
        msgnohtml =msgnohtml.replaceAll("\n",". ");
        value.setMessage(msgnohtml);
        value.setTrace(exp.getLocalizedMessage());
        ObjectMapper mapper = new ObjectMapper();
        mapper.writeValue(response.getWriter(), value);        
        // Stores the unstripped message, which is null when the shorter overloads are used, and a
        // fixed title whatever the status was.
        request.getSession().setAttribute("lastErrormessage", message); 
        request.getSession().setAttribute("lastErrortitle", "Sitzung abgelaufen");        
	}
	
	/**
	 * Passes a null message, so the text comes from the exception.
	 */
	public void sendJSONResponse(HttpServletRequest request, HttpServletResponse response,
			Exception exp, int httpStatus, int jsonStatus) throws IOException, JsonGenerationException, JsonMappingException {
		sendJSONResponse(request, response, exp, httpStatus, jsonStatus, null);
	}

	/**
	 * Uses one status for both the HTTP response and the JSON error field.
	 */
	public void sendJSONResponse(HttpServletRequest request, HttpServletResponse response,
			Exception exp, int status) throws IOException, JsonGenerationException, JsonMappingException {
		sendJSONResponse(request, response, exp, status, status);
	}
	

	/**
	 * Picks JSON or HTML error output from the request headers alone.
	 */
	@ExceptionHandler(Exception.class)
	public void handleExceptions(HttpServletRequest request,
			HttpServletResponse response, Exception exp) throws Exception {
		if (isAjax(request)) {
			handleExceptionsAsJSON(request, response, exp);
		} else {
			handleExceptionsAsHTML(request, response, exp);
		}

	}

	/**
	 * Accept is matched only by prefix, so "text/html, application/json" does not count as AJAX.
	 */
	protected boolean isAjax(HttpServletRequest request) {
		return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"))
				|| (request.getHeader("accept") != null && request.getHeader(
						"accept").startsWith("application/json"));
	}

	/**
	 * The alphabet holds 24 letters; codes are drawn from it by createErrorMessageCode.
	 */
	public final static String	errorcodecharset	= "abcdefghjkmnopqrstuvwxyz";

	/**
	 * Each of five random bytes is turned into a non-negative int with Math.abs, then reduced
	 * modulo 24 to pick a letter. Example: byte -100 gives 100, and 100 % 24 = 4 gives 'e'; byte 0
	 * gives 'a'. A failure to obtain the SecureRandom is rethrown as a RuntimeException.
	 */
	public String createErrorMessageCode() {

		final byte[] buf = new byte[5];
		try {
			secureRandomFactoryBean.getObject().nextBytes(buf);
			final StringBuffer out = new StringBuffer();
			for (final byte element : buf) {
				out.append(errorcodecharset.charAt(Math.abs((int) element)
						% errorcodecharset.length()));
			}
			return out.toString();
		} catch (final Exception e) {
			throw new RuntimeException("unable to create error code.", e);
		}

	}

	/**
	 * Logs at error level with the code appended and returns that code, so the text shown to the
	 * user can be matched to this log line.
	 */
	public String logUserErrorWithCode(final String message,
			final Throwable cause) {
		final String code = this.createErrorMessageCode();
		if (cause != null) {
			Log.jlog.error(message + "(code " + code + ")", cause);
		} else {
			Log.jlog.error(message + "(code " + code + ")");
		}
		return code;
	}

	public String logUserErrorWithCode(final String message) {
		return this.logUserErrorWithCode(message, null);
	}

	/**
	 * True only when an extern user is authenticated and the session lists a user with the same id
	 * who has single sign-on enabled and a non-blank SMS recipient.
	 */
	public boolean getMtanforExtern(Session session){
		if(securityInfo.getExternUSER() != null){
			AutenticatedExternUser externUSER = securityInfo.getExternUSER();
			Set<ExternUser> externUserList = session.getExternUserList();
			for (ExternUser user : externUserList) {
				if(user.getUserid().equals(externUSER.getExternTokenData().getUserid())
						&& user.getSingleSignOnEnabled() 
						&& StringUtils.isNotBlank(user.getRecipientsms())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Precondition: an extern user must be authenticated, since getExternUSER() is dereferenced
	 * without a null check.
	 */
	public ExternUser getExternuser(Session session){
		AutenticatedExternUser externUSER = securityInfo.getExternUSER();
		String idExternUser = externUSER.getExternTokenData().getUserid();
		return session.findExternUser(idExternUser);
	}

	/**
	 * With no extern user, the configured URL is returned unchanged; otherwise that user's token
	 * is added as the externToken parameter.
	 */
	public String getServerSideCallbackUrl(Session session, ExternUser externUser) {
		final String serverSideCallBackURL = session.getSessionConfigMutable().getServerSideCallBackURL();
		
		if(externUser == null){
			return serverSideCallBackURL;
		}
		else{
			return addExternTokenAsQueryParameter(serverSideCallBackURL, externUser.getToken());
		}		
	}
	
	/**
	 * The token comes from the HTTP session attribute "token"; without a request or without that
	 * attribute, the URL stays as stored.
	 */
	public String getClientCallbackUrl(Session session, HttpServletRequest request) {

		final String clientCallBackUrl = session.getCallbackURL();
		return tryAddingExternTokenAsQueryParameter(clientCallBackUrl, request);
	}
	
	/**
	 * Same token lookup as getClientCallbackUrl, applied to the server-side callback URL in the
	 * session config.
	 */
	public String getServerSideCallbackUrl(Session session, HttpServletRequest request) {
		final String serverSideCallBackURL = session.getSessionConfigMutable().getServerSideCallBackURL();
		return tryAddingExternTokenAsQueryParameter(serverSideCallBackURL, request);
    }

	/**
	 * Falls back to German when the request carries no LocaleResolver.
	 */
	public JSONSpringMessages messages(HttpServletRequest request)
			throws IOException {
		LocaleResolver localeResolver = RequestContextUtils
				.getLocaleResolver(request);
		Locale locale = Locale.GERMAN; // default
		if (localeResolver != null) {
			locale = localeResolver.resolveLocale(request);
		}
		JSONSpringMessages ret = new JSONSpringMessages();
		ret.setMessages(messageSource.getAllMessages(locale));
		return ret;
	}

	/**
	 * Keys are turned into camel case for the front end. Example: "gui.show.logo" becomes
	 * "Gui.Show.Logo", then "GuiShowLogo", then "guiShowLogo". Configuration entries tagged
	 * User-Interface come first, and session properties then override them under the same
	 * converted key.
	 */
	public Map<String, String> getFullListGuiProperties(Session session)
			throws JsonParseException, JsonMappingException, IOException {
		HashMap<String, String> fullpropertieList = new HashMap<String,String>();
		for (ConfigurationElement elem : appConfiguration.getConfigurationElement()) {
			if (elem.getTag().equals("User-Interface")) {
				String capitalize = WordUtils.capitalize(elem.getKey(), '.').replaceAll("\\.", "");
				String capitalizeforJS = Character.toLowerCase(capitalize.charAt(0)) + capitalize.substring(1);
				Log.jlog.debug("Admin-GUI Props for JS set:" + capitalizeforJS + ":"
						+ elem.getValue());
				fullpropertieList.put(capitalizeforJS, elem.getValue());
			}
		}
		// The session's GUI properties are JSON text parsed into a map; parse errors propagate as
		// the declared exceptions.
		if (session.getSessionConfigMutable() != null && session.getSessionConfigMutable().getGuiProperties() != null) {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Map<String, Object> sessionProps = (Map) new ObjectMapper().readValue(session.getSessionConfigMutable().getGuiProperties(), Map.class);
			if (sessionProps != null) {
				for (Map.Entry<String,Object> entry : sessionProps.entrySet()) {
					if (entry.getValue() != "") {
						String capitalize = WordUtils.capitalize(entry.getKey(), '.').replaceAll("\\.", "");
						String capitalizeforJS = Character.toLowerCase(capitalize.charAt(0)) + capitalize.substring(1);
						fullpropertieList.remove(capitalizeforJS);
						Log.jlog.debug("Session-GUI Props for JS set:" + capitalizeforJS + ":"
								+ entry.getValue());
						// Non-string values are stored via toString, and null values are kept as
						// null entries.
						fullpropertieList.put(capitalizeforJS, entry.getValue() != null ? entry.getValue().toString() : null);
					}
				}
			}
		}
		return fullpropertieList;
	}

	/**
	 * When the current HTTP session holds extern token data for a different session id, that id
	 * wins. The stored sessionid must be non-null for the comparison.
	 */
	public String getSessionidFromExternToken(String sessionid) {
		ExternTokenData tokendata = (ExternTokenData) requestService.getSessionfromCurrentRequest().getAttribute("externtokendata");
		if (tokendata != null && !tokendata.getSessionid().equals(sessionid)) {
			return tokendata.getSessionid();
		}
		return sessionid;
	}

	public Session getSession(String sessionid) {
		return sessionAccessor.getSession(sessionid);
	}
	
	/**
	 * Leaves the URL untouched when no token is found.
	 */
	private String tryAddingExternTokenAsQueryParameter(
            final String url,
            HttpServletRequest request) {
        
        Object externToken = tryFindingExternToken(request);
        if (externToken == null) {
            return url;
        }
        
        return addExternTokenAsQueryParameter(url, externToken);
    }
	
	/**
	 * A null request yields no token instead of failing.
	 */
	private Object tryFindingExternToken(HttpServletRequest request) {
	    if (request == null) {
	        return null;
	    }
	    return (Object)request.getSession().getAttribute("token");
    }
	
	/**
	 * A URL that cannot be parsed is returned unchanged. The strict parse with build(true) tests
	 * whether the URL is already fully encoded, with '+' rewritten to %2B only for this test. If
	 * that parse fails, the token is added raw and the whole URI is encoded once. If it succeeds,
	 * only the token value is encoded on its own and the URI is built without further encoding, so
	 * existing escapes such as %20 are not doubled.
	 */
	private String addExternTokenAsQueryParameter(final String url, Object externToken) {
	    final UriComponentsBuilder baseUriComponents;
	    try {
	        baseUriComponents = UriComponentsBuilder.fromUriString(url);
	    }catch(IllegalArgumentException e) {
	        return url;
	    }
        final String nameQueryParam_externToken = "externToken";
        try {
            UriComponentsBuilder.fromUriString(url.replace("+", "%2B")).build(true);
        } catch (IllegalArgumentException e) {
            baseUriComponents.queryParam(nameQueryParam_externToken, externToken);
            return baseUriComponents.build().encode().toUriString();
        }
        baseUriComponents.queryParam(nameQueryParam_externToken, UriComponentsBuilder.newInstance()
                .queryParam(nameQueryParam_externToken, externToken).build().encode()
                .getQueryParams().getFirst(nameQueryParam_externToken));
        return baseUriComponents.build().toUriString();	    
	}

	/**
	 * Returns whatever the shared SessionSemaphore holds for this session id.
	 */
	public Object getSemaphore(String sessionID) {
		return sema.get(sessionID);
	}

	/**
	 * Setters overwrite the injected collaborators on the shared singleton, so a change affects
	 * every caller.
	 */
	public void setDozerBeanMapper(DozerBeanMapper dozerBeanMapper) {
		this.dozerBeanMapper = dozerBeanMapper;
	}

	public DozerBeanMapper getDozerBeanMapper() {
		return dozerBeanMapper;
	}

	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	public Validator getValidator() {
		return validator;
	}

	public void setSecurityInfo(SecurityInfo securityInfo) {
		this.securityInfo = securityInfo;
	}

	public SecurityInfo getSecurityInfo() {
		return securityInfo;
	}

	public void setAccountingAdapter(
			InSignCentralAccountingAdapter accountingAdapter) {
		this.accountingAdapter = accountingAdapter;
	}

	public InSignCentralAccountingAdapter getAccountingAdapter() {
		return accountingAdapter;
	}

	public IS2MessageSource getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(IS2MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void setSema(SessionSemaphore sema) {
		this.sema = sema;
	}

	public SessionSemaphore getSema() {
		return sema;
	}

	public void setSessionAccessor(SessionAccessor sessionAccessor) {
		this.sessionAccessor = sessionAccessor;
	}

	public SessionAccessor getSessionAccessor() {
		return sessionAccessor;
	}

	public IS2MessageSource getIs2MessageSource() {
		return is2MessageSource;
	}

	public void setIs2MessageSource(IS2MessageSource is2MessageSource) {
		this.is2MessageSource = is2MessageSource;
	}

	/**
	 * Returns null until trySettingBaseUrl has recorded a value.
	 */
	public String getBaseURL() {
		return baseURL;
	}

	/**
	 * Gives callers the same request service that getSessionidFromExternToken uses to reach the
	 * current HTTP session.
	 */
	public RequestService getRequestService() {
		return requestService;
	}

}
