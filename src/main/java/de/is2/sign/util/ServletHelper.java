/*
 * Replaces the "#webappname#" placeholder in a string with a name derived from the servlet
 * context, so each webapp gets its own paths, such as configuration file locations. Spring
 * supplies the context through ServletContextAware. The name is chosen in this order: the context
 * path without its leading slash, the last segment of the real root path, the servlet context
 * name, and the default passed by the caller.
 */
package de.is2.sign.util;

import de.is2.sign.service.Log;

import java.io.File;

import javax.servlet.ServletContext;

import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * Hilfsklasse für den ServletContext wo #webappname# durch den passenden Wert ersetzt wird.
 *
 */
@Component
public class ServletHelper implements ServletContextAware {

	protected String placeholder = "#webappname#";
	
	private ServletContext servletContext;
	
	/**
	 * Macht einen gegebenen String kontextAbhängig und kontextsicher.
	 * 
	 * @param string
	 *            ein String, der Platzhalter enthalten kann
	 * @return der String mit substituierten kontext-abhängigen Werten.
	 */
	public String process(String string) {
		// The default name is "properties", used only when a context exists but has no usable path
		// and no name.
		return process(string, "properties");
	}

	public String process(String string, String platzhalter) {
		// A string without the placeholder is returned unchanged, and nothing is logged.
		if (string.contains(this.placeholder)) {
			String replacement = platzhalter;
			if (servletContext != null) {
				Log.jlog.info("servletcontext.realPath: " + servletContext.getRealPath(""));
				Log.jlog.info("servletcontext.contextPath: " + servletContext.getContextPath());
				Log.jlog.info("servletcontext.servletContextName: " + servletContext.getServletContextName());
			}
			String contextPath = servletContext != null ? servletContext.getContextPath() : "";
			String rootPath = servletContext != null ? servletContext.getRealPath("") : null;
			// "/app" becomes "app". The root context "" falls through to the real path. A nested
			// path like "/a/b" becomes "a/b" and adds a directory level.
			if (contextPath.length() > 0) {
				Log.jlog.info("Using 'servletcontext.contextPath' to store properties.");
				if (contextPath.charAt(0) == '/') {
					contextPath = contextPath.substring(1);
				}
				replacement = contextPath;
			} else if (rootPath != null) {
				File file = new File(rootPath);
				// For a real path ending in ".../webapps/app" this gives "app".
				replacement = file.getName();
				Log.jlog.info("Using 'servletcontext.realPath' to store properties.");
			} else {
				// Without a context both earlier checks fail and a fixed literal is used, so the
				// caller's default applies only when an existing context has a null name.
				String name = servletContext != null ? servletContext.getServletContextName() : "insign";
				Log.jlog.info("Using 'servletcontext.servletContextName' to store properties.");
				if (name != null) {
					replacement = name;
				}
			}
			// replaceAll takes the placeholder as a regex and the replacement as a replacement
			// string. This holds as long as neither contains regex or "$"/"\" metacharacters.
			return string.replaceAll(this.placeholder, replacement);
		}
		return string;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	
}
