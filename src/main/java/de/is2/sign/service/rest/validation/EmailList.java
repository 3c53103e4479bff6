/*
 * Bean-validation constraint for a list of e-mail addresses separated by comma or semicolon;
 * EmailListValidator performs the check. It applies to fields, methods, parameters and other
 * annotations, and runtime retention lets the validator find it.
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
 * Liste von E-Mail-Adressen, getrennt durch ',' oder ';'. Leer ist erlaubt.
 */
@Documented
@Constraint(validatedBy = EmailListValidator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface EmailList {

  // Default text reported when validation fails; each use can override it.
  String message() default "Die E-Mail-Adresse ist ungültig.";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
