/*
 * Accepts a null or empty string; otherwise splits it at commas and semicolons and requires each
 * trimmed entry to be "nein" in any letter case or a number matching the pattern.
 */
package de.is2.sign.service.rest.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class SMSListValidator implements ConstraintValidator<SMSList, String> {
  /**
   * First character 0 or +, then a non-zero digit, then at least one more digit: "+4917012"
   * passes, while "0049170" fails.
   */
  final String s_strRegex = "[0+][1-9][0-9]+";
  final Pattern s_oPattern = Pattern.compile(s_strRegex);

  @Override
  public void initialize(SMSList annotation) {

  }

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    if (value == null || value.length() == 0)
      return true;

    String[] list = value.split("[,;]");
    for (String elem : list) {
      // "nein" entries are accepted in place of a number
      if (elem.trim().equalsIgnoreCase("nein"))
        continue;
      Matcher matcher = s_oPattern.matcher(elem.trim());

      if (!matcher.matches()) {
        return false;
      }
    }
    return true;
  }

}
