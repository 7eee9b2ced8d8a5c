package com.obvezo.integration.tm1.resources;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;

/**
 * 
 * A single TM1 resource, identified by the id of its summary.
 * 
 */
public abstract class ResourceEntry extends ResourceBase {
	private static final String ID = "id";

	public ResourceEntry(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	public String getID() {
		return (String)getSummary().get(ID);
	}
}
