/*
 * Holds one hierarchy from the list that Hierarchies parses; it reads nothing further and has no
 * REST or PMHub path, so both path methods throw UnsupportedOperationException.
 */
package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceEntry;

public class Hierarchy extends ResourceEntry {

	public Hierarchy(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	/**
	 * Nothing beyond the summary is read for a hierarchy.
	 */
	@Override
	public void parseDetail() {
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
