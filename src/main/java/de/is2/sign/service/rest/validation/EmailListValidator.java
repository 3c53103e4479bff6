/*
 * Accepts a null or empty string; otherwise splits it at commas and semicolons and requires every
 * trimmed entry to pass EmailValidatorExt.
 */
package de.is2.sign.service.rest.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class EmailListValidator implements ConstraintValidator<EmailList, String> {

  @Override
  public void initialize(EmailList annotation) {

  }

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    if (value == null || value.length() == 0)
      return true;

    String[] list = value.split("[,;]");
    for (String elem : list) {

      if (!new EmailValidatorExt().isValid(elem.trim(), context))
        return false;
    }
    return true;
  }
}
