/*
 * Converts one setting between its stored forms: a properties key and value pair, an XML
 * SettingData, and a copy of another element, with toSettingData going back to XML. clean fills in
 * defaults before validation and display, and removeOptionalFields strips them before saving.
 * merge overlays the non-null fields of an update onto a copy. Lombok's @Data adds accessors,
 * equals and hashCode over all fields. The possible-values list is copied at every crossing, so no
 * two objects ever share one list.
 */
package de.is2.sign.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One setting of the application configuration. Besides key and value it may carry a default
 * value, a type (class name, "email" or "SHA256HASH", see ConfigValidator), a tag that groups it
 * on the admin page, a description, a regex pattern and a list of allowed values. Fields not set
 * are null until clean() gives them their defaults.
 */
@Data
public class ConfigurationElement
{
	public static final String DEFAULT_TYPE = String.class.getName();

	public static final String DEFAULT_TAG = "Allgemein";

	public static final String DEFAULT_PATTERN = ".*";

	public static final String DEFAULT_DESCRIPTION = "";

	private String key;

	private String value;

	private String defaultValue;

	private String type;

	private String tag;

	private String description;

	private String pattern;

	private List<String> possibleValues;

	/**
	 * An element read from a .properties file: the value read is also its default value.
	 */
	public ConfigurationElement(String key, String value)
	{
		this.key = key;
		this.value = value;
		// Example: the properties line a=b gives both value and default value "b".
		this.defaultValue = value;
	}

	/**
	 * Copy; the list of possible values is copied too.
	 */
	public ConfigurationElement(ConfigurationElement other)
	{
		key = other.key;
		value = other.value;
		defaultValue = other.defaultValue;
		type = other.type;
		tag = other.tag;
		description = other.description;
		pattern = other.pattern;
		possibleValues = copy( other.possibleValues );
	}

	/**
	 * An element read from an XML file: without a default value of its own, the value read is
	 * its default value.
	 */
	public ConfigurationElement(SettingData setting)
	{
		key = setting.getKey();
		value = setting.getValue();
		// Example: an XML setting with value "5" and no defaultValue gets the default value "5".
		defaultValue = (setting.getDefaultValue() != null) ? setting.getDefaultValue() : setting.getValue();
		type = setting.getType();
		tag = setting.getTag();
		description = setting.getDescription();
		pattern = setting.getPattern();
		possibleValues = copy( setting.getPossibleValues() );
	}

	public SettingData toSettingData()
	{
		SettingData setting = new SettingData();
		setting.setKey( key );
		setting.setValue( value );
		setting.setDefaultValue( defaultValue );
		setting.setType( type );
		setting.setTag( tag );
		setting.setDescription( description );
		setting.setPattern( pattern );
		// The list is copied, so changing the returned setting's list leaves this element
		// unchanged.
		setting.setPossibleValues( copy( possibleValues ) );
		return setting;
	}

	/**
	 * Returns a new element with the fields of this one, each replaced by the field of updated
	 * where updated has it set (not null). Neither element is changed.
	 */
	public ConfigurationElement merge(ConfigurationElement updated)
	{
		ConfigurationElement result = new ConfigurationElement( this );
		// Null in updated means keep, so merge cannot clear a field. Example: an update carrying
		// only value "x" keeps the old type, tag and pattern.
		if (updated.key != null)
			result.key = updated.key;
		if (updated.value != null)
			result.value = updated.value;
		if (updated.defaultValue != null)
			result.defaultValue = updated.defaultValue;
		if (updated.type != null)
			result.type = updated.type;
		if (updated.tag != null)
			result.tag = updated.tag;
		if (updated.description != null)
			result.description = updated.description;
		if (updated.pattern != null)
			result.pattern = updated.pattern;
		if (updated.possibleValues != null)
			result.possibleValues = copy( updated.possibleValues );
		return result;
	}

	/**
	 * Gives every unset field its default, so the element can be validated and shown: type String,
	 * tag DEFAULT_TAG, empty description, pattern ".*", no restriction of values, and the value as
	 * default value. Returns this element.
	 */
	public ConfigurationElement clean()
	{
		if (defaultValue == null)
			defaultValue = value;
		if (type == null)
			type = DEFAULT_TYPE;
		if (tag == null)
			tag = DEFAULT_TAG;
		if (description == null)
			description = DEFAULT_DESCRIPTION;
		if (pattern == null)
			pattern = DEFAULT_PATTERN;
		if (possibleValues == null)
			possibleValues = new ArrayList<String>();
		return this;
	}

	/**
	 * The reverse of clean(): fields that only hold what clean() would put there are set to null,
	 * so a saved file keeps only what differs from the defaults.
	 */
	public void removeOptionalFields()
	{
		// Example: value "a" with default "a" loses its default value, while a default of "b"
		// stays. An explicit type java.lang.String can no longer be told apart from an unset one.
		if (defaultValue != null && defaultValue.equals( value ))
			defaultValue = null;
		if (DEFAULT_TYPE.equals( type ))
			type = null;
		if (DEFAULT_TAG.equals( tag ))
			tag = null;
		if (DEFAULT_DESCRIPTION.equals( description ))
			description = null;
		if (DEFAULT_PATTERN.equals( pattern ))
			pattern = null;
		if (possibleValues != null && possibleValues.isEmpty())
			possibleValues = null;
	}

	private static List<String> copy(List<String> list)
	{
		// null stays null, so an unset list remains distinct from an empty one.
		return (list == null) ? null : new ArrayList<String>( list );
	}
}
