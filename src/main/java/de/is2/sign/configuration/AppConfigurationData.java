/*
 * Exposes part of AppConfiguration read-only: the elements, their tags, the type name strings and
 * the save file path. Each getter delegates to the wrapped instance at call time, so the values
 * reflect the latest init.
 */
package de.is2.sign.configuration;

import java.util.List;
import java.util.Set;

public class AppConfigurationData
{

	private AppConfiguration appConfiguration;

	public AppConfigurationData(AppConfiguration appConfiguration)
	{
		this.appConfiguration = appConfiguration;
	}

	public Set<String> getConfigurationElementTags()
	{
		return appConfiguration.getConfigurationElementTags();
	}

	public List<ConfigurationElement> getConfigurationElement()
	{
		return appConfiguration.getConfigurationElement();
	}

	public String getM_boolean()
	{
		return appConfiguration.getM_boolean();
	}

	public String getM_integer()
	{
		return appConfiguration.getM_integer();
	}

	public String getM_double()
	{
		return appConfiguration.getM_double();
	}

	public String getM_string()
	{
		return appConfiguration.getM_string();
	}

	public String getSaveFileLocation()
	{
		return appConfiguration.getSaveFileLocation();
	}

}
