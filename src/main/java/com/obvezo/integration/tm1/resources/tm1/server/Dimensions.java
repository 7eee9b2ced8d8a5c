package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceArray;

/**
 * 
 * Entry for Dimensions Entity which contain a set of Dimension Entity.
 * 
 */
public class Dimensions extends ResourceArray {
	private static final String DIMENSIONS = "dimensions";

	/**
	 * @param rc REST Client for communication
	 * @param parent Parent resource of TM1 entity
	 * @param jEntry JSON of TM1 resource including detail data
	 */
	public Dimensions(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	protected void parseDetail() {
		JSONArray jArray = (JSONArray)getDetail().get(DIMENSIONS);

		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jDimension = (JSONObject)jArray.get(i);

			Dimension dimension = new Dimension(getClient(), this, jDimension);
			addEntry(dimension);
		}
	}

	public Dimension getDimension(String name) {
		return (Dimension)getEntry(name);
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
