/*
 * Wraps one security namespace. parseDetail reads the login link from the detail's login object,
 * and the namespace id comes from the summary's id through getID. Both relative-path methods throw
 * UnsupportedOperationException.
 */
package com.obvezo.integration.tm1.resources.security;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceEntry;

/**
 * 
 * Entry for Namespace Entity: its id is the namespace identifier sent at login.
 * 
 */
public class Namespace extends ResourceEntry {
	private static final String HREF = "href";
	private static final String LOGIN = "login";

	private String loginURL;

	public Namespace(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	public void parseDetail() {
		// Requires a login object holding an href; without the login object this throws
		// NullPointerException. loginURL stays null until parseDetail has run.
		loginURL = (String)((JSONObject)getDetail().get(LOGIN)).get(HREF);
	}

	public String getNamespaceID() {
		return getID();
	}

	public String getLoginURL() {
		return loginURL;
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
