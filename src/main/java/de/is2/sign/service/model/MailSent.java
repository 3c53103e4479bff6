/*
 * Embeddable set of e-mail addresses, stored as an eagerly loaded element collection. The set
 * starts empty, and the class declares no accessors for it.
 */
package de.is2.sign.service.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;

/**
 * Embedded in Session (deprecated there). Holds the addresses the signed documents were mailed
 * to, which SessionDAO.findSessionsMitVersendetenUnterschriebenenUnterlagen joins on.
 */
@Deprecated
@Embeddable
public class MailSent {

	@ElementCollection (fetch = FetchType.EAGER)
	private Set<String> emails_unterschriebeneunterlagen = new HashSet<>();

}
