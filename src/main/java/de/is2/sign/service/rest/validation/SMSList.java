/*
 * Bean-validation constraint for a list of SMS phone numbers separated by comma or semicolon;
 * SMSListValidator performs the check, and runtime retention lets it be found.
 */
package de.is2.sign.service.rest.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Liste von SMS-Telefonnummern, getrennt durch ',' oder ';'. Leer ist erlaubt.
 */
@Documented
@Constraint(validatedBy = SMSListValidator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface SMSList {

  // Default text reported for an invalid number; groups and payload are the members Bean
  // Validation requires of every constraint.
  String message() default "Die Telefonnummer ist ungültig.";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
