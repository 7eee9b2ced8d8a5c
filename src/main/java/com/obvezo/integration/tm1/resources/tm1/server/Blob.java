/*
 * Represents a single blob in a server's blob collection. It reads the blob's data link from the
 * loaded detail and deletes or downloads the blob through the shared REST client. parseDetail must
 * run before download, because download reads dataHref, which stays null until then.
 */
package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.restclient.RestException;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;

import java.io.BufferedWriter;

public class Blob extends ResourceEntry {
	private static final String BLOB = "blob";
	private static final String HREF = "href";
	private static final String DATA = "data";
	
	private String dataHref;
	
	public Blob(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	public void parseDetail() {
		// Follows the path blob.data.href in the detail JSON, so a detail without any of these
		// levels throws a NullPointerException here.
		dataHref = (String)((JSONObject)((JSONObject)getDetail().get(BLOB)).get(DATA)).get(HREF);
	}
	
	public void delete() throws ResourceException {
		try {
			getClient().delete(getHref());
		} catch (RestException e) {
			TracerManager.traceError(this.getClass(), e);
			// The wrapped exception keeps the REST error code, so callers see the same code the
			// client reported.
			throw new ResourceException(e.getErrorCode(), e);
		}
	}
	
	public String getDataHref() {
		return dataHref;
	}
	
	public void download(BufferedWriter bw) throws ResourceException {
		
		try {
			getClient().download(getDataHref(), bw);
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
