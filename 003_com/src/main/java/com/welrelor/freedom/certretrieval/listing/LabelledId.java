/*
 * Holds a domain's name and id, both copied once in the package-private constructor and exposed
 * read-only.
 */
package com.welrelor.freedom.certretrieval.listing;

import com.welrelor.freedom.accounts.Domain;

public class LabelledId {

	private String label;
	private long id;

	LabelledId(Domain domain) throws Exception {
		this.label = domain.getName();
		this.id = domain.getId();
	}

	public String getLabel() {
		return label;
	}

	public long getId() {
		return id;
	}

}
