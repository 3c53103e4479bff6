/*
 * Holds the application's configuration elements as a singleton Spring bean and rebuilds them from
 * the locations that the location resolver reports. init runs after injection. It expands the
 * default location patterns and picks the external save location. It then loads the elements
 * through the configuration IO bean and publishes them together with their sorted tag set. Next it
 * subscribes itself to the properties event bus and starts a watcher on the save location, which
 * posts a String event that makes handlePropertyChange run init again.
 */
package de.is2.sign.configuration;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import de.is2.properties.internal.PropertiesWatcher;
import de.is2.properties.internal.PropertiesWatcherFactory;
import de.is2.sign.service.Log;
import de.is2.sign.service.ValidationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class AppConfiguration
{
	@Autowired
	@Qualifier( "configurationIO")
	private ConfigurationIO configurationIO;

	/**
	 * Sorted, duplicate-free tags of the loaded elements, rebuilt by init from the element list;
	 * createPropertyList does not refresh it.
	 */
	private Set<String> configurationElementTags = new HashSet<String>();

	/**
	 * Replaced as a whole by init or createPropertyList with the list the configuration IO bean
	 * returns; this class never edits it in place.
	 */
	private List<ConfigurationElement> configurationElement = new ArrayList<ConfigurationElement>();

	private File uploadedConfig;

	private List<Resource> defaultLocations = new ArrayList<Resource>();

	/**
	 * Used by saving, the watcher and savedFilePath; keeps its previous value when the resolver
	 * reports no external location.
	 */
	private Resource saveLocation;

	/**
	 * Defaults are fully qualified type names such as java.lang.Boolean, the same strings
	 * ConfigValidator accepts as element types.
	 */
	private String m_boolean = Boolean.class.getName();

	private String m_integer = Integer.class.getName();

	private String m_double = Double.class.getName();

	private String m_string = String.class.getName();

	private String saveFileLocation;

	private boolean isRole;

	@Autowired
	@Qualifier( "locationResolver")
	private LocationResolver locResolver;

	@Autowired
	private ResourceLoader resourceLoader;

	@Autowired
	@Qualifier( "propertiesEventBus")
	private EventBus eventBus;

	@Autowired
	private PropertiesWatcherFactory propertiesWatcherFactory;

	/**
	 * Save location that already has a watcher, so a repeated init with an unchanged location
	 * starts no second watcher.
	 */
	private Resource watchedLocation;

	public AppConfiguration() throws IOException, ValidationException
	{}

	@PostConstruct
	public void init()
	{
		// The results are built in new collections and published only after loading succeeded, so
		// a repeated init from handlePropertyChange neither appends to nor discards the earlier results.
		try
		{
			List<Resource> newLocations = new ArrayList<Resource>();
			// Each default location may be a pattern, so it expands into zero or more resources; a
			// pattern that matches nothing adds nothing.
			PathMatchingResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver( getResourceLoader() );
			for (String loc : locResolver.getDefaultLocations())
			{
				if( loc != null )
					Collections.addAll( newLocations, resourcePatternResolver.getResources( loc ) );
			}

			Resource newSaveLocation = saveLocation;
			String externalLocation = locResolver.getExternalLocation();
			if (externalLocation != null)
				newSaveLocation = resourcePatternResolver.getResource( externalLocation );

			List<ConfigurationElement> newElements = configurationIO.loadConfiguration( newLocations, newSaveLocation );
			Set<String> newTags = createTagSet( newElements );

			// Computed before anything is published, so a save location that is not a file fails
			// the whole init and leaves the earlier state in place.
			String newSaveFileLocation = newSaveLocation != null ? newSaveLocation.getFile().getAbsolutePath() : null;

			defaultLocations = newLocations;
			saveLocation = newSaveLocation;
			setConfigurationElement( newElements );
			setConfigurationElementTags( newTags );
			saveFileLocation = newSaveFileLocation;

			if (saveLocation != null)
				Log.jlog.info( "External Properties file may be put at " + saveLocation.getURI() );
		}
		catch (Exception e)
		{
			// Any failure aborts as an unchecked exception. This includes the IOException raised
			// when the save location does not resolve to a file.
			throw new RuntimeException( e );
		}

		// Reached only after a successful load, because any failure above has already thrown.
		eventBus.register( this );

		// Jede Änderung der externen Datei (Import, Speichern, Editor) geht als Event an den Bus
		if (saveLocation != null && !saveLocation.equals( watchedLocation ))
		{
			watchedLocation = saveLocation;
			// The callback posts the resource description as a plain String, which is the event
			// type handlePropertyChange subscribes to.
			PropertiesWatcher watcher = propertiesWatcherFactory.create( new Resource[] { saveLocation }, resource -> eventBus.post( resource.getDescription() ) );
			if (watcher != null)
				Executors.newSingleThreadExecutor().execute( watcher );
		}
	}

	/*
	 * Die eigentliche Konfigurationsliste wird aus den Default-Locations und der externen Location
	 * eingelesen
	 */
	public void createPropertyList() throws IOException, ValidationException
	{
		// Reloads only the element list from the locations fixed by the last init; tags and the
		// stored save path stay as they were.
		setConfigurationElement( configurationIO.loadConfiguration( defaultLocations, saveLocation ) );
	}

	public String savePropertyList() throws IOException
	{
		try
		{
			// Success returns an empty string and a validation failure returns the exception text,
			// so callers test for emptiness; IO errors still propagate.
			configurationIO.saveConfiguration( getConfigurationElement(), saveLocation );
			return "";
		}
		catch (ValidationException e)
		{
			return e.toString();
		}

	}

	/*
	 * iteriert ueber den uebergebenen Elementsatz und gibt ein Set mit allen vorkommenden Tags zurueck
	 */
	public Set<String> createTagSet(List<ConfigurationElement> list)
	{
		// TreeSet sorts the tags and collapses repeats, e.g. tags b, a, b give [a, b]; a null tag
		// makes it throw NullPointerException under natural ordering.
		Set<String> oSet = new TreeSet<String>();
		Iterator<ConfigurationElement> oIterator = list.iterator();
		while (oIterator.hasNext())
		{
			ConfigurationElement configurationElement = oIterator.next();
			oSet.add( configurationElement.getTag() );
		}
		return oSet;
	}

	public void apply() throws Exception
	{
		configurationIO.applyConfiguration();
	}
	
	/**
	 * Returns the absolute file path of the external save location, or null if there is none.
	 */
	public String savedFilePath() throws IOException
	{
		// Resolved on each call, unlike saveFileLocation which is fixed at init; getFile throws
		// IOException when the resource is not backed by a file.
		if (saveLocation != null)
		{
			return  saveLocation.getFile().getAbsolutePath();
		}
		
		return null;
	}

    @Subscribe
    public void handlePropertyChange(String id)
    {
        try
        {
        	this.init();
        }
        catch (Exception e)
        {
            throw new Error(e); 
        }

    }
	
	
	// Getter Setter
	public ConfigurationIO getConfigurationIO()
	{
		return configurationIO;
	}

	public void setConfigurationIO(ConfigurationIO configurationIO)
	{
		this.configurationIO = configurationIO;
	}

	public Set<String> getConfigurationElementTags()
	{
		return configurationElementTags;
	}

	public void setConfigurationElementTags(Set<String> configurationElementTags)
	{
		this.configurationElementTags = configurationElementTags;
	}

	public List<ConfigurationElement> getConfigurationElement()
	{
		return configurationElement;
	}

	public void setConfigurationElement(List<ConfigurationElement> configurationElement)
	{
		this.configurationElement = configurationElement;
	}

	public File getUploadedConfig()
	{
		return uploadedConfig;
	}

	public void setUploadedConfig(File uploadedConfig)
	{
		this.uploadedConfig = uploadedConfig;
	}

	public List<Resource> getDefaultLocations()
	{
		return defaultLocations;
	}

	public void setDefaultLocations(List<Resource> defaultLocations)
	{
		this.defaultLocations = defaultLocations;
	}

	public Resource getSaveLocation()
	{
		return saveLocation;
	}

	public String getM_boolean()
	{
		return m_boolean;
	}

	public void setM_boolean(String m_boolean)
	{
		this.m_boolean = m_boolean;
	}

	public String getM_integer()
	{
		return m_integer;
	}

	public void setM_integer(String m_integer)
	{
		this.m_integer = m_integer;
	}

	public String getM_double()
	{
		return m_double;
	}

	public void setM_double(String m_double)
	{
		this.m_double = m_double;
	}

	public String getM_string()
	{
		return m_string;
	}

	public void setM_string(String m_string)
	{
		this.m_string = m_string;
	}

	public String getSaveFileLocation() {
		return saveFileLocation;
	}

	public void setSaveFileLocation(String saveFileLocation) {
		this.saveFileLocation = saveFileLocation;
	}

	public boolean isRole() {
		return isRole;
	}

	public void setRole(boolean isRole) {
		this.isRole = isRole;
	}

	public LocationResolver getLocResolver() {
		return locResolver;
	}

	public void setLocResolver(LocationResolver locResolver) {
		this.locResolver = locResolver;
	}

	public ResourceLoader getResourceLoader()
	{
		return resourceLoader;
	}

	public void setResourceLoader(ResourceLoader resourceLoader)
	{
		this.resourceLoader = resourceLoader;
	}
}
