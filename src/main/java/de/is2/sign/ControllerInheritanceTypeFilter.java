/*
 * A component-scan filter that excludes a @Controller class when another scanned @Controller class
 * under "de/is2" extends it. The constructor scans once for all candidate components. match then
 * loads the examined class and each candidate, and returns true for the first concrete subclass
 * that is itself a controller; that return value excludes the examined class.
 */
package de.is2.sign;

import de.is2.sign.service.Log;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.stereotype.Controller;

/**
 * Ermöglicht es, die Basisklasse eines Controllers mit @Controller annotiert zu lassen, wenn eine ebenfalls mit
 * @Controller annotierte Ableitung sie überschreibt. Die Basisklasse wird dann ausgefiltert und dies im Log vermerkt.
 */
public class ControllerInheritanceTypeFilter implements TypeFilter {

	private Set<BeanDefinition> components;

	public ControllerInheritanceTypeFilter() {
		ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(true);
		// The scan runs once, at construction, with the default filters, and match reuses this set
		// for every class it examines.
		components = provider.findCandidateComponents("de/is2");
	}

	/* (non-Javadoc)
	 * @see org.springframework.core.type.filter.TypeFilter#match(org.springframework.core.type.classreading.MetadataReader, org.springframework.core.type.classreading.MetadataReaderFactory)
	 */
	@Override
	public boolean match(MetadataReader pMetadataReader, MetadataReaderFactory pMetadataReaderFactory) throws IOException {
		String className = pMetadataReader.getClassMetadata().getClassName();
		try {
            Class<?> kandidatenKlasse = Class.forName(className);
			// Example: an examined Base annotated @Controller and a scanned Sub extends Base
			// annotated @Controller give true; if Sub lacks the annotation the loop continues and
			// Base is kept.
			for (BeanDefinition bd : components) {
				Class<?> abgeleiteteKlasse = Class.forName(bd.getBeanClassName());
				// Ist die Kandidaten-Klasse die Basisklasse von <abgeleitet> und sind beide Klassen keine
				// Interfaces?
				if (!className.equals(bd.getBeanClassName()) && 
						kandidatenKlasse.isAssignableFrom(abgeleiteteKlasse) &&
						!abgeleiteteKlasse.isInterface() &&
						!kandidatenKlasse.isInterface()) {
					// Enthält die Klasse die @Controller-Annotation?
					boolean controllerGefunden = pMetadataReader.getAnnotationMetadata().getAnnotationTypes().contains(Controller.class.getName());
					if (!controllerGefunden || abgeleiteteKlasse.getAnnotation(Controller.class) == null) {
						continue;
					}
					// es gibt eine abgeleitete Controller-Klasse -> diese Basisklasse nicht aufnehmen
					Log.jlog.info(className + " ausgefiltert weil es eine Customizing-Ableitung dieses Controllers (" + bd.getBeanClassName() + ") gibt.");
					return true;
				}
			}
		}
		catch (ClassNotFoundException e) {
			// ignoriere Klassen, die nicht gefunden werden
		}

		// Also reached when any class fails to load, even a candidate partway through the loop, so
		// the examined class is then kept.
		return false;
	}

}
