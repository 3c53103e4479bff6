/*
 * Checks a single configuration element and throws a ValidationException at the first failed rule,
 * naming that rule and the element key. The rules run in a fixed order. The type must be one of
 * six accepted strings. The value, every possible value and the default value must then parse as
 * that type, and the pattern must compile. Last, the value and the default must appear among the
 * possible values whenever any are listed.
 */
package de.is2.sign.configuration;

import de.is2.sign.service.ValidationException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.springframework.stereotype.Component;

@Component
public class ConfigValidator
{
	/**
	 * Type names accepted besides the java.lang class names; values of the hash type are checked
	 * only for being exactly 64 characters long.
	 */
	public static String EMAIL = "email";
	public static String SHA256HASH = "SHA256HASH";
	public static int SHA256LENGTH = 64;

	public void validate(ConfigurationElement configElement) throws ValidationException
	{
		if (false == validateType( configElement ))
			throw exception( configElement, "type" );

		if (false == validateValue( configElement ))
			throw exception( configElement, "value" );

		if (false == validatePossibleValues( configElement ))
			throw exception( configElement, "possibleValues" );

		if (false == validateDefaultValue( configElement ))
			throw exception( configElement, "defaultValue" );

		if (false == validatePattern( configElement ))
			throw exception( configElement, "pattern" );

		if (false == validateValueIsPossibleValue( configElement ))
			throw exception( configElement, "value in possibleValues" );

		if (false == validateDefaultValueIsPossibleValue( configElement ))
			throw exception( configElement, "defaultValue in possibleValues" );

	}

	protected boolean validateType(ConfigurationElement configElement)
	{
		String type = configElement.getType();
		if (type.equals( String.class.getName() ) || type.equals( Integer.class.getName() ) || type.equals( Double.class.getName() ) || type.equals( Boolean.class.getName() ) || type.equals( EMAIL ) || type.equals( SHA256HASH ))
			return true;
		else
			return false;
	}

	protected boolean validateValue(ConfigurationElement configElement)
	{
		return validateValue( configElement.getType(), configElement.getValue() );
	}

	protected boolean validatePossibleValues(ConfigurationElement configElement)
	{
		for (String possibleValue : configElement.getPossibleValues())
		{
			if (false == validateValue( configElement.getType(), possibleValue ))
				return false;
		}

		return true;
	}

	protected boolean validateDefaultValue(ConfigurationElement configElement)
	{
		return validateValue( configElement.getType(), configElement.getDefaultValue() );
	}

	protected boolean validatePattern(ConfigurationElement configElement)
	{
		try
		{
			Pattern.compile( configElement.getPattern() );
			return true;
		}
		catch (PatternSyntaxException e)
		{
			return false;
		}
	}

	protected boolean validateValueIsPossibleValue(ConfigurationElement configElement)
	{
		// An empty possible-values list allows any value; with possible values a and b, the value
		// c fails.
		return configElement.getPossibleValues().isEmpty() ? true : configElement.getPossibleValues().contains( configElement.getValue() );
	}

	protected boolean validateDefaultValueIsPossibleValue(ConfigurationElement configElement)
	{
		return configElement.getPossibleValues().isEmpty() ? true : configElement.getPossibleValues().contains( configElement.getDefaultValue() );
	}

	protected boolean validateValue(String type, String value)
	{
		boolean isValid = false;

		// Type comparisons are exact and case-sensitive, and a type that matches no branch leaves
		// isValid false.
		if (type.equals( String.class.getName() ))
		{
			// accept everything
			isValid = true;
		}
		else if (type.equals( SHA256HASH ))
		{
			if (value.length() == SHA256LENGTH)
				isValid = true;
			else
				isValid = false;
		}
		else if (type.equals( Integer.class.getName() ))
		{
			try
			{
				// Only 32-bit values parse, so 2147483648 fails; the Double branch below also
				// accepts forms such as 1e3 and NaN.
				Integer.parseInt( value );
				isValid = true;
			}
			catch (NumberFormatException e)
			{
				isValid = false;
			}
		}
		else if (type.equals( Double.class.getName() ))
		{
			try
			{
				Double.parseDouble( value );
				isValid = true;
			}
			catch (NumberFormatException e)
			{
				isValid = false;
			}
		}
		else if (type.equals( Boolean.class.getName() ))
		{
			// Only lowercase true and false pass, so TRUE or yes is rejected.
			if (value.equals( "false" ) || value.equals( "true" ))
				isValid = true;
			else
				isValid = false;
		}
		else if (type.equals( EMAIL ))
		{
			// value may be the empty string
			return value.matches( "^\\w+([\\.-]\\w+)*@\\w+([\\.-]\\w+)*(\\.\\w{2,})+$" ) || value.length() == 0;
		}

		return isValid;
	}

	protected ValidationException exception(ConfigurationElement configElement, String error)
	{
		return new ValidationException( "Validierung von " + error + " aus Element " + configElement.getKey() + " fehlgeschlagen." );
	}
}
