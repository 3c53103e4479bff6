/*
 * Replaces the inherited e-mail check with two regular expressions, using the quoted-local-part
 * one when the value starts with a double quote; null or empty input passes.
 */
package de.is2.sign.service.rest.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidatorContext;

import org.hibernate.validator.constraints.impl.EmailValidator;

public class EmailValidatorExt extends EmailValidator {


private Pattern pattern = Pattern.compile("^[^\\n\\t\\r\\v\\f\\s@\",;]+?@[^\\n\\t\\r\\v\\f\\s@\",;]+?\\.+?[^\\n\\t\\r\\v\\f\\s@\",;]+?$", Pattern.CASE_INSENSITIVE);

// Address whose local part is enclosed in double quotes
private Pattern quotepattern = Pattern.compile("^\"[^\\n\\t\\r\\v\\f,;]+?\"@[^\\n\\t\\r\\v\\f\\s@\",;]+?\\.+?[^\\n\\t\\r\\v\\f\\s@\",;]+?$", Pattern.CASE_INSENSITIVE);
private static final String noControlsAndSpace = "[^\\n\\t\\r\\v\\f\\s@\",;]";


private static final String noControls = "[^\\n\\t\\r\\v\\f,;]";

	/* (non-Javadoc)
	 * @see org.hibernate.validator.constraints.impl.EmailValidator#isValid(java.lang.String, javax.validation.ConstraintValidatorContext)
	 */
	@Override
	public boolean isValid(String value, ConstraintValidatorContext ctx) {

		if (value == null || value.length() == 0) return true;
		Matcher m;
		if (value.startsWith("\""))
		  m = quotepattern.matcher(value);
		else
		  m = pattern.matcher(value);
    return m.matches();
	}

	public boolean isValid(String value) {
		// The context is never read, so passing null here is accepted.
		return isValid(value, null);
	}
	
}
