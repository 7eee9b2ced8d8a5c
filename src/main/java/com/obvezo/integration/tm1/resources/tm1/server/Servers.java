package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceArray;

/**
 * 
 * Entry for Servers Entity which contain a set of Server Entity with their configuration.
 * 
 */
public class Servers extends ResourceArray {
	private static final String SERVERS = "servers";

	/**
	 * @param rc REST Client for communication
	 * @param parent Parent resource of TM1 entity
	 * @param jEntry JSON of TM1 resource including detail data
	 */
	public Servers(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	protected void parseDetail() {
		JSONArray jArray = (JSONArray)getDetail().get(SERVERS);

		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jServer = (JSONObject)jArray.get(i);

			// the summary carries the configuration properties too
			Server server = new Server(getClient(), this, jServer, jServer);
			addEntry(server);
		}
	}

	public Server getServer(String name) {
		return (Server)getEntry(name);
	}

	@Override
	protected String getRestAPIRelativePath() {
		return "/servers";
	}

	@Override
	protected String getPMHubRelativePath() {
		throw new UnsupportedOperationException();
	}
}
