/*
 * Logs an HTTP request as one debug line, made of its URL, its query string and every parameter,
 * and only when the shared logger has debug enabled.
 */
package de.is2.utils;

import de.is2.sign.service.Log;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class LogUtils {

    /**
     * fuehrt log-statement aus
     *
     * @param request die zu protokollierende Anfrage
     */
    public static void logRequest(HttpServletRequest request) {
        // Returning first skips building the message while debug is off.
        if (!Log.jlog.isDebugEnabled()) {
            return;
        }

        if (request == null) {
            return;
        }

        Enumeration param = request.getParameterNames();
        String msg = "";
        int i = 0;

        if (param != null) {
            while (param.hasMoreElements()) {
                String p = param.nextElement().toString();
                // Joins entries as "name=value" with "; " before all but the first, so a=1 and b=2
                // give "a=1; b=2".
                msg += ((i++ > 0) ? "; " : "") + p + "=" + request.getParameter(p);
            }
        }

        if (request.getRequestURL() != null) {
            // "?" is added only with a query string, " params: " only when parameters exist.
            Log.jlog.debug(request.getRequestURL().append(request.getQueryString() != null ? "?" + request.getQueryString() : "") + (msg.length() > 0 ? " params: " + msg : ""));
        }

    }

}
