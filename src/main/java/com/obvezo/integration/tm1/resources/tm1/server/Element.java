/*
 * Reads an element's index from its detail and keeps it for getIndex, which gives null until
 * parseDetail runs. Neither relative path is supported.
 */
package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceEntry;

public class Element extends ResourceEntry {
	private static final String INDEX = "index";

	// position of the element in its dimension
	private Integer index;

	public Element(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	public void parseDetail() {
		// Reads the value as any Number and narrows it with intValue, so both integer and floating
		// JSON values work. A missing index throws NullPointerException.
		index = ((Number)getDetail().get(INDEX)).intValue();
	}

	public Integer getIndex() {
		return index;
	}

	@Override
	protected String getRestAPIRelativePath() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected String getPMHubRelativePath() {
		throw new UnsupportedOperationException();
	}
}
