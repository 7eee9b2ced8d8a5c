/*
 * Reads the nested security then namespaces object from the detail and wraps it in a Namespaces
 * list. getNamespaces calls parse on that list each time before returning it. parseDetail must run
 * first; until then namespaces is null and getNamespaces throws NullPointerException.
 */
package com.obvezo.integration.tm1.resources.security;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;

/**
 * 
 * Entry for Security Entity, which holds the namespaces of the host.
 * 
 */
public class Security extends ResourceEntry {
	private static final String SECURITY = "security";
	private static final String NAMESPACES = "namespaces";

	private Namespaces namespaces;

	public Security(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	public void parseDetail() {
		// Expects the detail shaped as security containing namespaces; if either level is missing
		// this throws NullPointerException.
		JSONObject jNamespaces = (JSONObject)((JSONObject)getDetail().get(SECURITY)).get(NAMESPACES);
		this.namespaces = new Namespaces(getClient(), this, jNamespaces);
	}

	public Namespaces getNamespaces() throws ResourceException {
		namespaces.parse();
		return namespaces;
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
