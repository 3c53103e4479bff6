/*
 * Spring validator bean that applies to AppConfigurationData and any of its subclasses; its
 * validate method registers no errors on the Errors object it receives.
 */
package de.is2.sign.controller;

import de.is2.sign.configuration.AppConfigurationData;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class AppDataValidator implements Validator {

	public AppDataValidator() {

	}

	@Override
	public boolean supports(Class<?> clazz) {
		return AppConfigurationData.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(Object target, Errors errors) {
		System.out.println();

	}

}
