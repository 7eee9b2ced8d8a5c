/*
 * Builds the namespace list from the detail's namespaces array, one Namespace per item in array
 * order, each with this list as parent. Lookups by name go through the inherited entry list, and
 * the default namespace is simply the first entry. Neither relative path is supported, so both
 * methods throw UnsupportedOperationException.
 */
package com.obvezo.integration.tm1.resources.security;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceArray;

/**
 * 
 * Entry for Namespaces Entity which contain a set of Namespace Entity, the default one first.
 * 
 */
public class Namespaces extends ResourceArray {
	private static final String NAMESPACES = "namespaces";

	public Namespaces(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	protected void parseDetail() {
		JSONArray jArray = (JSONArray)getDetail().get(NAMESPACES);

		// Array order is kept, so the first JSON item becomes the entry that getDefaultNamespace
		// returns.
		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jNamespace = (JSONObject)jArray.get(i);

			Namespace namespace = new Namespace(getClient(), this, jNamespace);
			addEntry(namespace);
		}
	}

	public Namespace getNamespace(String name) {
		// Gives null when no entry has that name; parseDetail adds only Namespace objects, so the
		// cast holds for the entries it created.
		return (Namespace)getEntry(name);
	}

	/**
	 * The host lists the default namespace first.
	 */
	public Namespace getDefaultNamespace(String serverName) {
		// An empty list gives null instead of throwing; otherwise the first entry added.
		return getEntries().isEmpty() ? null : (Namespace)getEntries().get(0);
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
