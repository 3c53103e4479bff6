/*
 * Reloads the running web module through the platform MBean server. refresh reads the context path
 * and an application-name attribute from the current HTTP request, then starts a background thread
 * and returns at once. After a one-second pause the thread picks a query by whether the attribute
 * was present. It invokes "restart" on each bean whose name matches the application name, or
 * "reload" on each WebModule bean matching the context path. Failures inside the thread are only
 * logged.
 */
package de.is2.sign.configuration;

import de.is2.sign.service.Log;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class Refresher implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
    
    public void refresh() throws Exception {

		final String    contextPath;
		final String    contextName;

		// Must run on a thread bound to an HTTP request; without request attributes this line
		// fails before any thread starts.
		HttpServletRequest request = ( (ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();

		// set webmodule context path
		contextPath = request.getContextPath();

		// getSession(true) creates a session if the request has none, only to reach the servlet
		// context.
		ServletContext servletContext = request.getSession(true).getServletContext();
		
		// determine context name
		Object attr = (servletContext != null) ? servletContext.getAttribute("com.ibm.websphere.servlet.enterprise.application.name"):null;
		// When the attribute is absent, contextName stays null and the context-path branch is
		// used.
		contextName = (attr != null) ? attr.toString():null;

		// Both values are captured as finals, so the thread does not touch the request after
		// refresh returns.
		Thread restart = new Thread() {

			@Override
			public void run() {

				setName("reload-webmodule");

				try {

					Thread.sleep(1000);

					Log.jlog.warn("Reloading inSign Webmodule via JMX...");
					Log.jlog.warn("Context Path is " + contextPath);

					// get the mbean server and query the list of webmodules sitting on the same context as us
					MBeanServer server = ManagementFactory.getPlatformMBeanServer();

					if (contextName != null) {

						// For contextName "app" the query is "*:service=*,name=app"; every match
						// is restarted.
						Set<ObjectName> webModules = server.queryNames(new ObjectName("*:service=*,name=" + contextName), null);

						Iterator<ObjectName> i = webModules.iterator();

						while (i.hasNext()) {

							ObjectName obj = i.next();

							Log.jlog.warn("WAS: Managed bean objectname is " + obj.toString());
							Log.jlog.warn("WAS: invoking restart operation...");
							server.invoke(obj, "restart", null, null);
						}

					} else {

						// A context path of "/shop" gives
						// "*:j2eeType=WebModule,name=//localhost/shop,*", and an empty one gives
						// "//localhost/". No match means nothing is reloaded.
						Set<ObjectName> webModules = server.queryNames(new ObjectName("*:j2eeType=WebModule,name=//localhost" + ((contextPath.isEmpty()) ? "/" : contextPath) + ",*"), null);

						Iterator<ObjectName> i = webModules.iterator();

						while (i.hasNext()) {

							ObjectName obj = i.next();

							Log.jlog.warn("CATALINA: Managed bean objectname is " + obj.toString());
							Log.jlog.warn("CATALINA: invoking reload operation...");
							server.invoke(obj, "reload", null, null);
						}
					}

				} catch (Exception e) {
					// The caller has already returned by now, so errors surface only in this log
					// entry.
					Log.jlog.fatal("Error restarting webmodule ", e);
				}
			}
		};
		restart.start();
	}
}
