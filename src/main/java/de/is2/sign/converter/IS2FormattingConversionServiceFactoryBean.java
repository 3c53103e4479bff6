/*
 * Spring factory bean for a formatting conversion service whose converter set is filled from three
 * autowired session converter fields once injection has finished.
 */
package de.is2.sign.converter;

import de.is2.sign.mvc.SessionAuthorizingParamConverter;
import de.is2.sign.mvc.SessionLoadableParamConverter;
import de.is2.sign.mvc.SessionParamConverter;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.format.support.FormattingConversionServiceFactoryBean;

/**
 * Registers the three session parameter converters on top of the default formatters.
 */
public class IS2FormattingConversionServiceFactoryBean extends FormattingConversionServiceFactoryBean {

	@Autowired
	SessionParamConverter sessionParamConverter;

	@Autowired
	@Qualifier(value = "sessionLoadableParamConverter")
	SessionLoadableParamConverter sessionLoadableParamConverter;

	@Autowired
	@Qualifier(value = "sessionAuthorizingParamConverter")
	SessionAuthorizingParamConverter sessionAuthorizingParamConverter;

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Runs after field injection and before Spring's afterPropertiesSet, so the converters are in
	 * place when the service is built.
	 */
	@PostConstruct
	public void init() {

		// A set, so an object injected into two fields is registered only once.
		Set conv = new HashSet();
		conv.add(sessionParamConverter);
		conv.add(sessionLoadableParamConverter);
		conv.add(sessionAuthorizingParamConverter);
		// Replaces any converter set configured earlier on this factory bean.
		setConverters(conv);

	}
}
