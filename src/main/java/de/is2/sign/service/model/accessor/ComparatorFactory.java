/*
 * Spring singleton that creates a new comparator on each call, built from the given signature or
 * annotation configurations.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.service.model.AnnotationConfiguration;

import java.util.Collection;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class ComparatorFactory {

	public SignatureConfigComparator createComparatorSignature(Collection<SignatureConfig> data) {
		return new SignatureConfigComparator(data);
	}

	public AnnotationConfigComparator createComparatorText(Collection<AnnotationConfiguration> data) {
		return new AnnotationConfigComparator(data);
	}


}
