package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceArray;

/**
 * 
 * Entry for Cubes Entity which contain a set of Cube Entity.
 * 
 */
public class Cubes extends ResourceArray {
	private static final String CUBES = "cubes";

	/**
	 * @param rc REST Client for communication
	 * @param parent Parent resource of TM1 entity
	 * @param jEntry JSON of TM1 resource including detail data
	 */
	public Cubes(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	protected void parseDetail() {
		JSONArray jArray = (JSONArray)getDetail().get(CUBES);

		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jCube = (JSONObject)jArray.get(i);

			Cube cube = new Cube(getClient(), this, jCube);
			addEntry(cube);
		}
	}

	public Cube getCube(String name) {
		return (Cube)getEntry(name);
	}

	@Override
	protected String getRestAPIRelativePath() {
		return "/cubes";
	}

	@Override
	protected String getPMHubRelativePath() {
		throw new UnsupportedOperationException();
	}
}
