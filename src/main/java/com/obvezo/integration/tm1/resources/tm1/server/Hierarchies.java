package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceArray;

/**
 * 
 * Entry for Hierarchies Entity which contain a set of Hierarchy Entity.
 * 
 */
public class Hierarchies extends ResourceArray {
	private static final String HIERARCHIES = "hierarchies";

	/**
	 * @param rc REST Client for communication
	 * @param parent Parent resource of TM1 entity
	 * @param jEntry JSON of TM1 resource including detail data
	 */
	public Hierarchies(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	protected void parseDetail() {
		JSONArray jArray = (JSONArray)getDetail().get(HIERARCHIES);

		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jHierarchy = (JSONObject)jArray.get(i);

			Hierarchy hierarchy = new Hierarchy(getClient(), this, jHierarchy);
			addEntry(hierarchy);
		}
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
