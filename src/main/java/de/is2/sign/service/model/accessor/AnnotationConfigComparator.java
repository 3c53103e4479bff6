/*
 * Sorts annotation configuration ids by the posindex of their configurations, looked up in a map
 * built once from the given collection; for a duplicate id the last entry wins.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.AnnotationConfiguration;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

public class AnnotationConfigComparator implements Comparator<String> {

	protected final HashMap<String, AnnotationConfiguration> data = new HashMap<>();

	/**
	 * Comparator für Annotation-Config
	 *
	 * @param pdata .
	 */
	public AnnotationConfigComparator(Collection<AnnotationConfiguration> pdata) {
		for (AnnotationConfiguration cfg: pdata) {
			data.put(cfg.getId(), cfg);
		}
	}

	@Override
	public int compare(String o1, String o2) {
		AnnotationConfiguration p1 = data.get(o1);
		AnnotationConfiguration p2 = data.get(o2);

		// A null posindex counts as 0, so 3 against null gives 3 and the first id sorts later.
		return (p1.getPosindex() != null ? p1.getPosindex() : 0) - (p2.getPosindex() != null ? p2.getPosindex() : 0);
	}

}
