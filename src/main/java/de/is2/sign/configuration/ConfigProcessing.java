package de.is2.sign.configuration;

import de.is2.sign.service.ValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ConfigProcessing
{
	@Autowired
	@Qualifier( "configValidator")
	protected ConfigValidator validator;

	public enum MergingOption
	{
		ALL, VALUE
	}

	/**
	 * validates every Element in the given list
	 */
	public void validate(List<ConfigurationElement> configuration) throws ValidationException
	{
		// Stops at the first invalid element and throws that element's exception.
		for (ConfigurationElement element : configuration)
		{
			validator.validate( element );
		}
	}

	/**
	 * compares the two lists. Returns the elements of the second list that do not exist (by key) in the first list
	 * or differ from the element with the same key
	 */
	public List<ConfigurationElement> getChangedElements(List<ConfigurationElement> original, List<ConfigurationElement> changed)
	{
		List<ConfigurationElement> result = new ArrayList<ConfigurationElement>();

		// The original list is copied and only used for lookups. If keys repeat, the last element
		// with that key wins.
		Map<String, ConfigurationElement> originalMap = toKeyMap( deepCopy( original ) );
		for (ConfigurationElement changedElement : changed)
		{
			ConfigurationElement originalElement = originalMap.get( changedElement.getKey() );
			// Uses ConfigurationElement.equals. The result holds the instances from changed, not
			// copies.
			if (originalElement == null || false == originalElement.equals( changedElement ))
			{
				result.add( changedElement );
			}
		}

		return result;
	}

	/**
	 * Merges the updated List into the original. If a Key is existent in both Lists:<br / >
	 * - MergingOption.ALL takes all fields of the updated Element<br />
	 * - MergingOption.VALUE takes only the value of the updated Element<br />
	 * If joinLists is set, all Elements in updated that are NOT existent in original are added to original<br />
	 * The resulting List is returned.
	 */
	public List<ConfigurationElement> merge(List<ConfigurationElement> original, List<ConfigurationElement> updated, MergingOption mergingOption, boolean joinLists)
	{
		Map<String, ConfigurationElement> originalMap = toKeyMap( deepCopy( original ) );
		// Not copied: with joinLists the caller's own instances from updated end up in the result.
		// If keys repeat in updated, the last one wins.
		Map<String, ConfigurationElement> updatedMap = toKeyMap( updated );

		for (Map.Entry<String, ConfigurationElement> updatedElement : updatedMap.entrySet())
		{
			String key = updatedElement.getKey();
			if (originalMap.containsKey( key ))
			{
				ConfigurationElement originalElement = originalMap.get( key );
				ConfigurationElement mergedElement = null;
				if (mergingOption.equals( MergingOption.ALL ))
					mergedElement = originalElement.merge( updatedElement.getValue() );
				else if (mergingOption.equals( MergingOption.VALUE ))
				{
					mergedElement = new ConfigurationElement( originalElement );
					mergedElement.setValue( updatedElement.getValue().getValue() );
				}
				originalMap.put( key, mergedElement );
			}
			else
			{
				if (joinLists)
					originalMap.put( key, updatedElement.getValue() );
			}
		}

		// The TreeMap yields the elements in ascending key order, with duplicate keys of original
		// collapsed.
		return new ArrayList<ConfigurationElement>( originalMap.values() );
	}

	/**
	 * Prepares a list of ConfigElements for saving or Processing in the App context. The following steps are done here:
	 * <ul>
	 * <li>Copy</li>
	 * <li>Merge elements with the same key</li>
	 * <li>Clean every resulting element</li>
	 * </ul>
	 */
	public List<ConfigurationElement> prepare(List<ConfigurationElement> configElements)
	{
		List<ConfigurationElement> configElementsCopy = deepCopy( configElements );

		// With a HashMap the output order is unspecified. Repeated keys fold in list order:
		// entries a, b, c with key k become a.merge(b).merge(c).
		Map<String, ConfigurationElement> result = new HashMap<String, ConfigurationElement>();
		for (ConfigurationElement element : configElementsCopy)
		{
			String key = element.getKey();
			if (result.containsKey( key ))
			{
				ConfigurationElement oldElement = result.get( key );
				element = oldElement.merge( element );
			}
			result.put( key, element );
		}

		List<ConfigurationElement> cleanedElements = new ArrayList<ConfigurationElement>();
		for (ConfigurationElement element : result.values())
		{
			cleanedElements.add( element.clean() );
		}

		return cleanedElements;
	}

	/**
	 * Prepares the given configuration list for marshalling by removing the optional fields of a copy of every element.
	 */
	public List<ConfigurationElement> prepareForSave(List<ConfigurationElement> configuration)
	{
		// Works on copies, so the caller's list keeps its optional fields.
		List<ConfigurationElement> result = deepCopy( configuration );
		for (ConfigurationElement element : result)
		{
			element.removeOptionalFields();
		}
		return result;
	}

	/**
	 * creates a copy of the given list of ConfigurationElements
	 */
	public List<ConfigurationElement> deepCopy(List<ConfigurationElement> configuration)
	{
		List<ConfigurationElement> result = new ArrayList<ConfigurationElement>();
		for (ConfigurationElement element : configuration)
		{
			result.add( new ConfigurationElement( element ) );
		}
		return result;
	}

	protected Map<String, ConfigurationElement> toKeyMap(List<ConfigurationElement> configElements)
	{
		Map<String, ConfigurationElement> result = new TreeMap<String, ConfigurationElement>();
		for (ConfigurationElement element : configElements)
		{
			result.put( element.getKey(), element );
		}
		return result;
	}

	public ConfigValidator getValidator()
	{
		return validator;
	}

	public void setValidator(ConfigValidator validator)
	{
		this.validator = validator;
	}
}
