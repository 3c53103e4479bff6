/*
 * Chooses the active Spring profile before the context refreshes by reading "database.profile"
 * from an external insign.properties, whose path the LocationResolver derives from a template. The
 * servlet context is captured in a static field by contextInitialized, which must run before
 * initialize; otherwise the resolver receives null. A missing file or property yields "jdbc".
 */
package de.is2.sign;

import de.is2.sign.configuration.LocationResolver;
import de.is2.sign.service.Log;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * Reads spring profile from properties.
 *
 */
public class ProfileFromPropertiesInitalizer implements ApplicationContextInitializer<ConfigurableApplicationContext>, ServletContextListener {

    protected static ServletContext servletContext;

    @Override
    public void initialize(ConfigurableApplicationContext ctx) {
        LocationResolver locationResolver = new LocationResolver();
        locationResolver.setServletContext(servletContext);
        locationResolver.setExternalLocation("file:/etc/conf/#webappname#/insign.properties");
        String profiles = null;
        try {
            ResourcePropertySource ps = new ResourcePropertySource(locationResolver.getExternalLocation());
            profiles = (String)ps.getProperty("database.profile");
        } catch (final IOException exp) {
            // A read failure is only logged; profiles stays null, so the "jdbc" default applies.
            Log.jlog.warn("Error reading " + locationResolver.getExternalLocation());
        }

        // Ohne konfiguriertes Profil wird "jdbc" verwendet
        ctx.getEnvironment().setActiveProfiles(new String[]{profiles != null ? profiles : "jdbc" });
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        servletContext = event.getServletContext();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

}
