/*
 * Builds the Log4j 1 configuration and rebuilds it on every trigger: servlet context start, Spring
 * context refresh, property reload and the setInitLogging hook. initLogging resets Log4j, then
 * either loads an external XML file found on the classpath or builds console and rolling-file
 * appenders from the logging flags. configureLogger attaches those appenders to the "insign"
 * logger or the root logger, which is then published as Log.jlog. The file appenders stay in
 * fields for the roll-over methods. Their paths come from properties or from templates resolved by
 * the LocationResolver under catalina.base or the working directory.
 */
package de.is2.sign;

import de.is2.Version;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.configuration.LocationResolver;
import de.is2.sign.service.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Scope;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class Log4JInitListener implements ServletContextListener, ApplicationListener<ContextRefreshedEvent>, PropertyReloadingWatcher {

	/**
	 * Spring overwrites these initializers when it injects the properties; they apply only to
	 * instances Spring does not inject.
	 */
	@Value("${logging.externalLog4JConfig}")
	private boolean externalLog4JConfig = false;

	@Value("${logging.logToConsole}")
	private boolean logToConsole = true;
	
	@Value("${logging.logToFiles}")
	private boolean logToFiles = true;
	
	@Value("${logging.logInSignOnly}")
	private boolean logInSignOnly = true;
	
	@Value("${logging.logHibernate}")
	private boolean logHibernate = false;
	
	@Value("${logging.logDebug}")
	private boolean logDebug = true;
	
	@Value("${logging.errorLogFile}")
	private String errorLogFile;
	
	@Value("${logging.debugLogFile}")
	private String debugLogFile;
	
	@Value("${logging.externalLog4JConfigFile}")
	private String externalLog4JConfigFile;

	@Autowired
	@Qualifier("locationResolver")
	private LocationResolver locResolver;

	/**
	 * Rebuilt on every initLogging; null when no file name could be built or the appender could
	 * not be created.
	 */
	private RollingFileAppender debugFileAppender;
	
	private RollingFileAppender errorFileAppender;
	
	
	/*
	 * Setter hook to trigger the logging initialization from configuration; the value is ignored
	 */
	public void setInitLogging(boolean pInitLogging) {
		initLogging();
	}

	public void initLogging() {

		// Try to initialize from external config file
		BasicConfigurator.resetConfiguration();

		// The reset above removes the appenders from every logger, so repeated calls do not stack
		// duplicate appenders.
		if (externalLog4JConfig) {
			Log.jlog.info("Intitalizing logging from external File");

			ClassLoader cl = Log4JInitListener.class.getClassLoader();
			// Looked up through the class loader, so the file must be a classpath resource;
			// getFile gives the URL's path, which DOMConfigurator opens as a file name.
			URL resource = cl.getResource(externalLog4JConfigFile);

			if (resource != null) {
				Log.jlog.info("Intitalizing logging from external File");
				DOMConfigurator.configure(resource.getFile());
				Log.jlog.info("External log4j configuration successful!");
				// Returns without reassigning Log.jlog, so it keeps the logger it held before.
				return;
			}

			// Fall back to internal
			Log.jlog.info("Failed to load logging from external File: Using internal configuration! ");
		}

		Log.jlog.info("Intitalizing logging");

		// Default level debug
		PatternLayout layout = new PatternLayout("%-5p %d{dd.MM.yyyy HH:mm:ss,SSS} [S-%X{TPIC.sessionId}/I-%X{TPIC.invocationId}] %x %m%n");
		// Both console appenders share one layout; stdout takes DEBUG and above and stderr takes
		// WARN and above, so with both attached a WARN appears on each stream.
		ConsoleAppender sysoutAppender = new ConsoleAppender(layout, "System.out");
		sysoutAppender.setThreshold(Level.DEBUG);
		ConsoleAppender syserrAppender = new ConsoleAppender(layout, "System.err");
		syserrAppender.setThreshold(Level.WARN);

		// initialize debug file appender
		debugFileAppender = null;
		// The name is built twice; it is null only when the property is blank and locResolver is
		// null.
		if (createDebugFilename() != null) {
			try {
				debugFileAppender = new RollingFileAppender(layout, createDebugFilename());
				// The file rolls at 20MB and keeps up to 5 backups, so at most six files exist per
				// log.
				debugFileAppender.setMaxFileSize("20MB");
				debugFileAppender.setMaxBackupIndex(5);
				debugFileAppender.setThreshold(Level.DEBUG);
			} catch (IOException e) {
				Log.jlog.error("failed to initialize error file appender", e);
			}
		}

		// Initialize error file appender
		errorFileAppender = null;
		if (createErrorFilename() != null) {
			try {
				errorFileAppender = new RollingFileAppender(layout, createErrorFilename());
				errorFileAppender.setMaxFileSize("20MB");
				errorFileAppender.setMaxBackupIndex(5);
				errorFileAppender.setThreshold(Level.WARN);
			} catch (IOException e) {
				Log.jlog.error("failed to initialize error file appender", e);
			}
		}

		// Set .insign logger if configured => no hibernate and other third party stuff
		// Otherwise apply to all loggers
		Logger logger = logInSignOnly ? Logger.getLogger("insign") : Logger.getRootLogger();

		// "org.hibernate" is not a descendant of "insign", so sharing the same appenders between
		// both loggers does not write an event twice.
		configureLogger(sysoutAppender, syserrAppender, logger);

		// if we're just logging insign and hibernate logging is manually enabled log it
		// Same if insign is disabled but we log everything (logger is already set above)
		if (logInSignOnly && logHibernate) {
			configureLogger(sysoutAppender, syserrAppender, Logger.getLogger("org.hibernate"));
		}

		// Replaces the shared logger, so every later Log.jlog call goes to the logger configured
		// here.
		Log.jlog = logger;
		Log.jlog.info("Logging initalized");
		Log.jlog.info("Application core version is " + Version.class.getPackage().getSpecificationVersion());
	}

	/**
	 * Console output adds stderr always and stdout only with logDebug; file output adds the debug
	 * file only with logDebug and the error file whenever it exists. Example: logToConsole true,
	 * logDebug false and logToFiles true attach only stderr and the error file.
	 */
	protected void configureLogger(ConsoleAppender sysoutAppender, ConsoleAppender syserrAppender, Logger logger) {

		// Log to console
		if (logToConsole) {
			if (logDebug) {
				logger.addAppender(sysoutAppender);
			}

			logger.addAppender(syserrAppender);
		}

		// Log to files
		if (logToFiles) {
			if (logDebug && debugFileAppender != null) {
				logger.addAppender(debugFileAppender);
			}
			if (errorFileAppender != null) {
				logger.addAppender(errorFileAppender);
			}
		}
	}

	public String createDebugFilename() {
		return createLogfilename(this.debugLogFile, "logs/#webappname#_debug.log");
	}

	public String createErrorFilename() {
		return createLogfilename(this.errorLogFile, "logs/#webappname#_error.log");
	}

	/**
	 * A non-blank property is returned unchanged. Otherwise locResolver resolves the template, and
	 * the result is made absolute under catalina.base if that is set, or else under the working
	 * directory.
	 */
	public String createLogfilename(String pPropertyValeu, String fileNameTemplate) {

		// try to read the logfile from property (insign.properties)
		// if undefined fall back to fileNameTemplate
		// return null if not possible
		if (StringUtils.isNotBlank(pPropertyValeu)) {
			return pPropertyValeu;
		} else {
			if (locResolver != null) {
				final String fileName = locResolver.process(fileNameTemplate);
				final String catalina = System.getProperty("catalina.base");
				File root = new File(".");
				File outFile = new File(root, fileName);

				if (StringUtils.isNotBlank(catalina)) {
					root = new File(catalina);
					outFile = new File(root, fileName);
				}

				return outFile.getAbsolutePath();
			}
		}

		// Reached only when the property is blank and no locResolver is set.
		return null;

	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent pEvent) {
		initLogging();
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		initLogging();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	public void rollOverDebugLog() {
		// Needs an earlier initLogging that created the debug appender; the field is null
		// otherwise.
		debugFileAppender.rollOver();
	}

	public void rollOverErrorLog() {
		errorFileAppender.rollOver();
	}

	@Override
	public void propertiesRealoded() {
		// Rebuilds everything from the current field values; the reset inside initLogging drops
		// the appenders added earlier.
		initLogging();
	}

	public LocationResolver getLocResolver() {
		return locResolver;
	}

	public void setLocResolver(LocationResolver pLocResolver) {
		locResolver = pLocResolver;
	}
}
