/*
 * Gives access to the HTTP request bound to the current thread and pulls values out of it.
 * getSessionfromCurrentRequest builds on getCurrentHttpRequest. getSource and queryPart are meant
 * to be chained: getSource finds a URL, and queryPart reads one query parameter from that URL. The
 * class keeps no state.
 */
package de.is2.sign.service.req;

import de.is2.sign.service.Log;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.context.annotation.Scope;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
@Scope("singleton")
public class RequestService {

	/**
	 * RequestContextHolder holds request attributes per thread, so this returns null when called
	 * outside a servlet request thread, such as from a background task.
	 */
	public HttpServletRequest getCurrentHttpRequest(){
	    RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
	    if (requestAttributes instanceof ServletRequestAttributes) {
	        HttpServletRequest request = ((ServletRequestAttributes)requestAttributes).getRequest();
	        return request;
	    }else{
	        Log.jlog.debug("Not called in the context of an HTTP request");
	        return null;
	    }

	}

	public HttpSession getSessionfromCurrentRequest(){
		HttpServletRequest request = getCurrentHttpRequest();
		if(request != null){
			// The no-argument getSession creates a session if the request has none, so a non-null
			// request always gives a non-null session.
			return request.getSession();
		}
		return null;
	}
	


	public String getSource(HttpServletRequest request,SavedRequest originalRequest){
		
	        // The cookie is read only when no saved request is given, so a saved request's
	        // redirect URL always wins; with neither, the result is null.
	        if (originalRequest == null && request.getCookies() != null) {
	            for (Cookie cookie : request.getCookies()) {
	                if ("SAVED_REQUEST".equals(cookie.getName())) {
	                    return cookie.getValue();
	                }
	            }
	        }
	
	        if (originalRequest != null) {
	            return originalRequest.getRedirectUrl();
	        }

	    return null;
	}
	
	
	/**
	 * The list argument's contents are never read, and names match case-insensitively; with query
	 * "a=1&Lang=de" and searchstring "lang", the result is "de".
	 */
	public String queryPart(String source, String[] list, String searchstring) throws MalformedURLException{
		
        String queryPart = new URL(source).getQuery();

        if (queryPart != null) {
            list = queryPart.split("&");
            for (String param : list) {
                // split drops a trailing empty piece, so "x=" and "x" give length 1 and are
                // skipped, while "a=b=c" yields "b".
                String[] split = param.split("=");
                if (split.length > 1 && split[0] != null && split[0].equalsIgnoreCase(searchstring)) {
                	return split[1];
                }
            }
        }
        return null;
	}
}
