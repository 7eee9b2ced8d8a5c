package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceArray;

/**
 * 
 * Entry for Processes Entity which contain a set of Process Entity.
 * 
 */
public class Processes extends ResourceArray {
	private static final String PROCESSES = "processes";

	/**
	 * @param rc REST Client for communication
	 * @param parent Parent resource of TM1 entity
	 * @param jEntry JSON of TM1 resource including detail data
	 */
	public Processes(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	protected void parseDetail() {
		JSONArray jArray = (JSONArray)getDetail().get(PROCESSES);

		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jProcess = (JSONObject)jArray.get(i);

			Process process = new Process(getClient(), this, jProcess);
			addEntry(process);
		}
	}

	public Process getProcess(String name) {
		return (Process)getEntry(name);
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
