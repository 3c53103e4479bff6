/*
 * Loads layered configuration, saves only what the user changed, and triggers an application
 * reload. loadConfiguration reads each default location in order, keeps a per-location snapshot,
 * and merges everything into one list. It then merges the external location over that list,
 * prepares it and validates it. saveConfiguration relies on those snapshots: it rebuilds and
 * prepares the default-only configuration, diffs the edited list against it, and writes the
 * difference to the target. A save must therefore follow a load. applyConfiguration hands off to
 * Refresher.
 */
package de.is2.sign.configuration;

import de.is2.sign.configuration.ConfigProcessing.MergingOption;
import de.is2.sign.service.Log;
import de.is2.sign.service.ValidationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class ConfigurationIO {	
	
	@Autowired
	@Qualifier("basicIO")
	protected BasicIO basicIO;
	
	@Autowired
	@Qualifier("configProcessing")
	protected ConfigProcessing configProcessing;	
		
	@Autowired
	@Qualifier("refresher")
	protected Refresher refresher;
	
	
	/**
	 * Holds the default elements per default location, in load order, so a save can rebuild the
	 * defaults; it is replaced on every load and set to null after a save.
	 */
	private LinkedHashMap<Resource, List<ConfigurationElement>> origConfigurationByLocation;
	
	
	public void applyConfiguration() throws Exception {
		
		refresher.refresh();
	}

	public List<ConfigurationElement>  loadConfiguration(List<Resource> defaultLocations, Resource otherLocation) throws IOException, ValidationException {
		List<ConfigurationElement> configuration = new ArrayList<ConfigurationElement>();
		
		origConfigurationByLocation = new LinkedHashMap<Resource, List<ConfigurationElement>>();
		
		Log.jlog.debug("Loading configuration files...");
		
		for (Resource defaultLocation : defaultLocations) {
		
			List<ConfigurationElement> defaultConfigElements = basicIO.loadConfigElements(defaultLocation, true);
			// The snapshot is the result of deepCopy, taken before this list is merged into the
			// running configuration.
			origConfigurationByLocation.put(defaultLocation, configProcessing.deepCopy(defaultConfigElements));
			configuration = configProcessing.merge(configuration, defaultConfigElements, MergingOption.ALL, true);
		}
		
		List<ConfigurationElement> otherConfigElements = basicIO.loadConfigElements(otherLocation, true);
		// Defaults are merged with MergingOption.ALL and true, but the external layer uses
		// MergingOption.VALUE and false.
		configuration = configProcessing.merge(configuration, otherConfigElements, MergingOption.VALUE, false);
		
		configuration = prepareConfigElements(configuration);
		
		return configuration;
	}
	
	/**
	 * Runs prepare and then validate, so a ValidationException stops both load and save before
	 * anything is returned or written.
	 */
	protected List<ConfigurationElement> prepareConfigElements(List<ConfigurationElement> configElements) throws ValidationException {
		
		List<ConfigurationElement> preparedConfigElements = configProcessing.prepare(configElements);
			
		configProcessing.validate(preparedConfigElements);
		
		return preparedConfigElements;
		
	}
	
	public void saveConfiguration(List<ConfigurationElement> configuration, Resource location) throws IOException, ValidationException {
		
		List<ConfigurationElement> configurationChanged = prepareConfigElements(configuration);
		
		List<ConfigurationElement> configurationOriginal = new ArrayList<ConfigurationElement>();
		
		// Rebuilds the defaults-only configuration the same way loadConfiguration did, leaving out
		// the external layer, so getChangedElements sees only user changes.
		for (Map.Entry<Resource, List<ConfigurationElement>> origElem : origConfigurationByLocation.entrySet()) {
			
			Resource origLocation = origElem.getKey();		
		
			configurationOriginal = configProcessing.merge(configurationOriginal, 
														   origConfigurationByLocation.get(origLocation), 
													       MergingOption.ALL, 
													       true);
		}
		
		// Both sides of the diff are prepared, so the comparison is made on like-shaped lists.
		configurationOriginal = prepareConfigElements(configurationOriginal);
		
		List<ConfigurationElement> configurationToSave = configProcessing.getChangedElements(configurationOriginal, configurationChanged);
		
		// When the target is one of the default locations, its own original elements are merged
		// with the changes, so the saved file keeps what it held before.
		if (origConfigurationByLocation.containsKey(location)) {
			
			configurationToSave = configProcessing.merge(origConfigurationByLocation.get(location), 
														 configurationToSave, 
														 MergingOption.ALL, 
														 true);
			
		}
		
		basicIO.saveConfigElements(configurationToSave, location);
		
		// After this, another loadConfiguration is needed before the next save, because the loop
		// above reads this map.
		origConfigurationByLocation = null;
		
	}

}
