/*
 * Fixed set of eight status-change kinds, with no fields or behavior.
 */
package de.is2.sign.service.model.nonpersist;

public enum VorgangStatusChange {
	Erstellung, Einsprung, Aushaendigen, Abschliessen, Extern, MultipleUsers, Zurueckgeben, Zurueckholen
}
