/*
 * Wraps one process so it can be run. exec posts the caller's JSON text unchanged to the process
 * href and turns REST failures into a ResourceException with the same error code. parseDetail
 * reads nothing, because no detail values are kept.
 */
package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.restclient.RestException;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;

public class Process extends ResourceEntry {

	public Process(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	public void parseDetail() {
	}
	
	/**
	 * Execute this process.
	 */
	public void exec(String executePropertiesJson) throws ResourceException{
		try {
			// The body is sent exactly as given; building valid execution properties is left to
			// the caller.
			getClient().post(getHref(), executePropertiesJson);
		} catch (RestException e) {
			TracerManager.traceError(this.getClass(), e);
			throw new ResourceException(e.getErrorCode(), e);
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
