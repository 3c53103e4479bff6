/*
 * Web controller for the login flow. The GET login page works out which URL the user was heading
 * for, remembers it in a SAVED_REQUEST cookie and in HTTP session attributes, and picks between
 * the staff login view and the customer view. The failure page logs the last security exception
 * and reuses the same path with an error flag. After a successful login, the hello handler sends
 * service accounts to fixed areas, and sends downloaders or external users back to the remembered
 * target if it points at this server.
 */
package de.is2.sign.security;

import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.req.RequestService;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Login Controller
 * 
 * 
 */
@Controller
public class LoginController  {
	
	/**
	 * Account names read from the same properties as in InSignUserService, used here only to
	 * choose the landing page after login.
	 */
	@Value("${controller.username}")
    private String    controller;

    @Value("${admin.username}")
    private String    admin;

    @Value("${logreader.username}")
    private String    logreader;
    
    @Value("${auswertung.username}")
    private String    auswertung;
    
    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;
    
    @RequestMapping(value = "/anmelden", method = RequestMethod.GET)
    public String login(ModelMap model,  HttpServletRequest request, 
            HttpServletResponse response) throws MalformedURLException, URISyntaxException,
            NoSessionException {
          
      String targetUrl=null;
      // The language code of the request locale lets the view localize itself.
      model.addAttribute("locale",  RequestContextUtils.getLocale(request).getLanguage().toString());
      // Spring Security stores the request that triggered the login under this attribute; it is
      // null when the page is opened directly.
      SavedRequest originalRequest=(SavedRequest)request.getSession().getAttribute("SPRING_SECURITY_SAVED_REQUEST");
      
      
      RequestService requestService=baseservice.getRequestService();
      targetUrl = requestService.getSource(request, originalRequest);
      // Without a known target there is nothing to return to, so the staff form is shown.
      if (targetUrl == null || targetUrl.isEmpty()) {
          return "login";
      }
      
      Log.jlog.debug("Prüfung Nutzerrechte bei Aufruf von "+targetUrl);
      // The cookie is written before any branch, so that any later login, staff or customer, can
      // be sent back by redirectToTarget.
      response.addCookie(new Cookie("SAVED_REQUEST", targetUrl));      
      
      // Any target containing these paths gets the staff form. Matching is by substring, so the
      // text may appear anywhere in the URL.
      if (targetUrl.contains("/admin") ||targetUrl.contains("/logs") ||targetUrl.contains("/docs")||targetUrl.contains("/auswertung"))  {
        return "login";
      }
      else if (targetUrl.contains("/mail/documents/download"))
      {
         model.addAttribute("downloader",true);
      }
      
      String[] sessionidlist=(originalRequest!=null?originalRequest.getParameterValues("sessionid"):null);
      // Saved-request parameters win when present: an empty array gives null, otherwise the first
      // value is used. Only when there is no sessionid parameter array is the id parsed from the
      // target URL's query through queryPart.
      String sessionid=(sessionidlist==null) ? requestService.queryPart(targetUrl, sessionidlist,"sessionid"):(sessionidlist.length >0) ? sessionidlist[0]:null;
      // InSignUserService reads this attribute to find token data and the downloader TAN, so it
      // has to be in place before the form is submitted.
      request.getSession().setAttribute("sessionid", sessionid);
      
      ExternTokenData tokendata=(ExternTokenData) request.getSession().getAttribute("externtokendata");
      
      // An unused token whose session already has an authenticated external user skips the form
      // and goes straight to the target.
      if ( tokendata!=null && false==tokendata.getTokenused() ) 
      {
        if (baseservice.getSecurityInfo().isExternUserAutenticated4Session(tokendata.getSessionid()))
        {        
          return "redirect:"+targetUrl;
        }
        else
        {
          return "loginkunde";
        }
      }      
      
      return "loginkunde";
    }

    @RequestMapping(value = "/anmeldenfailed", method = RequestMethod.GET)
    public String loginfailed(ModelMap model, HttpServletRequest request, 
            HttpServletResponse response) throws MalformedURLException, URISyntaxException,
            NoSessionException  {
        
        StringBuilder logBuilder=new StringBuilder();
        logBuilder.append("Prüfung Nutzerrechte fehlgeschlagen");
        HttpSession session = request.getSession();
        Exception lastException=null;
        // Spring Security leaves the failure cause here; without it the log line only records that
        // the check failed.
        if (session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION") !=null)
        {
          lastException=(Exception)session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
          logBuilder.append(": "+lastException.toString());
          logBuilder.append(lastException.getMessage());
        }
        
        Log.jlog.debug(logBuilder.toString());

        
        model.addAttribute("locale",  RequestContextUtils.getLocale(request).getLanguage().toString());
        model.addAttribute("error", "true");
        // Delegating to login rebuilds the view, cookie and session attributes exactly as for a
        // first visit, now with the error flag in the model.
        return login(model,  request,response);
    }

    @RequestMapping(value = "/hello", method = RequestMethod.GET)
    public String redirectToTarget(ModelMap model,Principal principal, HttpServletRequest request, 
            HttpServletResponse response) {
        // The target URL requested before login is kept in the SAVED_REQUEST cookie;
        // after a successful login the user is redirected there.

        String name = principal.getName();		

        // Service accounts are matched first, by exact name, and always land on their fixed area,
        // ignoring the saved target.
        if (admin.equals(name)) {
            return "redirect:/admin";
        }
        else if (logreader.equals(name)) {
            return "redirect:/admin/logs";
        }
        else if (controller.equals(name)) {
            return "redirect:/docs";
        }
        else if (auswertung.equals(name)) {
          return "redirect:/auswertung";
        }
        else if (name.toLowerCase().startsWith("downloader_")) {
            String source=null;
            for (Cookie cookie:request.getCookies())
            {
              // When several cookies qualify, the last one in the array is used.
              if ("SAVED_REQUEST".equals(cookie.getName()) && isLocalTarget(cookie.getValue(), request))
              {
                source=cookie.getValue();
              }
            }              
            return "redirect:"+source;
        }
        else if (request.isUserInRole("ROLE_INSIGN_EXTERNUSER")) {
          String source=null;
          for (Cookie cookie:request.getCookies())
          {
            if ("SAVED_REQUEST".equals(cookie.getName()) && isLocalTarget(cookie.getValue(), request))
            {
              source=cookie.getValue();
            }
          }              
          return "redirect:"+source;
        }
        // No rule matched, so the error flag is set and an empty view name is returned.
        model.addAttribute("error", "true");
        return "";
    }

  /**
   * Accepts relative targets, and absolute http or https targets whose host equals the server name
   * ignoring case; the port is not compared. For example, /docs/x has neither scheme nor authority
   * and passes. A value starting with two slashes has an authority and must pass the host check. A
   * mailto: value is rejected by its scheme, and an unparsable value returns false.
   */
  private static boolean isLocalTarget(String target, HttpServletRequest request)
  {
    if (target == null || target.isEmpty()) {
      return false;
    }
    try {
      URI uri = new URI(target);
      String scheme = uri.getScheme();
      if (scheme == null && uri.getRawAuthority() == null) {
        return true;
      }
      if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
        return false;
      }
      return uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
    }
    catch (URISyntaxException e) {
      return false;
    }
  }

  /**
   * Every exception from these handlers, including NoSessionException and the URI errors, is
   * passed to the base service to write the response.
   */
  @ExceptionHandler(Exception.class)
  public void handleExceptions(HttpServletRequest request, HttpServletResponse response,Exception exp) throws Exception
  {
    baseservice.handleExceptions(request, response,exp);
  }

}
