/*
 * Embeddable JPA value that stores an extern timestamp, a user IP string and a set of document ids
 * in the owning entity. The id set lives in a separate element-collection table and is loaded
 * eagerly with that entity.
 */
package de.is2.sign.service.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;

@Embeddable
public class SummaryExtern {

	private Date externTimestamp;

	private String externUserIp;

	/**
	 * The set starts empty, so the getter returns null only if null was passed to the setter. The
	 * setter keeps the given set itself, not a copy.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> externDocids = new HashSet<>();

	public Date getExternTimestamp() {
		return externTimestamp;
	}

	public void setExternTimestamp(final Date externTimestamp) {
		this.externTimestamp = externTimestamp;
	}

	public String getExternUserIp() {
		return externUserIp;
	}

	public void setExternUserIp(final String externUserIp) {
		this.externUserIp = externUserIp;
	}

	public Set<String> getExternDocids() {
		return externDocids;
	}

	public void setExternDocids(final Set<String> externDocids) {
		this.externDocids = externDocids;
	}

}
