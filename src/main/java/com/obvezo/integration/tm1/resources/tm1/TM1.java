package com.obvezo.integration.tm1.resources.tm1;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.tm1.server.Servers;

/**
 * 
 * Entry for TM1 Entity, which represents the root of TM1 resources tree.
 * 
 */
public class TM1 extends ResourceEntry {
	private static final String HREF = "href";
	private static final String TM1 = "tm1";
	private static final String API_build = "API_build";
	
	// TM1 version
	private String version;
	// TM1 Servers.
	private Servers servers;
	
	/**
	 * @param rc              REST Client for communication
	 * @param parent          Parent resource of TM1 entity
	 * @param jEntry          JSON of TM1 resource in mini form
	 */
	public TM1(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	public void parseDetail() {
		// The version is read from the "API_build" field of the "tm1" object in the detail. If the
		// detail has no "tm1" object, this throws NullPointerException.
		version = (String)((JSONObject)getDetail().get(TM1)).get(API_build);
		
		// The servers list is created from an href alone, not from fetched detail. The query asks
		// the server to include each server's configuration properties, which Server reads in its
		// config constructor.
		JSONObject jServer = new JSONObject();
		// Set href for servers list with configuration properties.
		jServer.put(HREF, this.getHref()+"/servers?properties=configuration");
		// Create servers object with JSON.
		servers = new Servers(getClient(), this, jServer);
	}

	public Servers getServers() {
		return servers;
	}
	
	public String getVersion() {
		return version;
	}
	
	@Override
	protected String getRestAPIRelativePath() {
		return "/tm1";
	}

	@Override
	protected String getPMHubRelativePath() {
		// TM1 has no PMHub path, so this always throws.
		throw new UnsupportedOperationException();
	}
}
