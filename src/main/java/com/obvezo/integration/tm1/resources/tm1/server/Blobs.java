/*
 * Holds the blob entries of a server. parseDetail turns each item of the detail's blobs array into
 * a Blob child. addBlob and addBlobs upload files over REST and then add matching child entries
 * locally without reloading the detail. delBlob removes a blob on the server first and then drops
 * it from the local entries.
 */
package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.restclient.RestException;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceArray;
import com.obvezo.integration.tm1.resources.ResourceException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Blobs extends ResourceArray {
	private static final String BLOBS = "blobs";
	private static final String HREF = "href";
	private static final String NAME = "name";
	private static final String ID = "id";
	
	/**
	 * @param rc REST Client for communication
	 * @param parent Parent resource of TM1 entity
	 * @param jEntry JSON of TM1 resource including detail data
	 */
	public Blobs(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	protected void parseDetail() {
		JSONArray jArray = (JSONArray)getDetail().get(BLOBS);
		
		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jBlob = (JSONObject)jArray.get(i);

			Blob blob = new Blob(getClient(), this, jBlob);
			this.addEntry(blob);
		}
	}
	
	public Blob getBlob(String blobName) {
		return (Blob)getEntry(blobName);
	}
	
	@SuppressWarnings("unchecked")
	public void addBlob(String blobName, String srcBlobPath) throws ResourceException {
		File srcBlob = null;
		// A null path is not rejected; it is passed on to the client as a null file.
		if (srcBlobPath == null)
			srcBlob = null;
		else
			srcBlob = new File(srcBlobPath);
		try {
			getClient().post(getHref()+"("+blobName+")", srcBlob);
			
			JSONObject jBlob= new JSONObject();
			String srcBlobHref = getHref();
			// The child href drops the last character of the collection href before appending the
			// name. For example, collection href "x/blobs" with name "a" gives "x/blob(a)", while
			// the upload above went to "x/blobs(a)".
			jBlob.put(HREF, srcBlobHref.substring(0, srcBlobHref.length()-1)+"("+blobName+")");
			jBlob.put(NAME, blobName);
			jBlob.put(ID, blobName);
			Blob blob = new Blob(getClient(), this, jBlob);
			this.addEntry(blob);
		} catch (RestException e) {
			TracerManager.traceError(this.getClass(), e);
			throw new ResourceException(e.getErrorCode(), e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void addBlobs(List<String> blobName, List<String> srcBlobPath) throws ResourceException {
		List<File> srcBlob = new ArrayList<File>();
		for (int i = 0; i < blobName.size(); i++)
		{
			// srcBlobPath may be null as a whole or hold null items. When it is not null, it needs
			// at least as many items as blobName, or get(i) throws.
			if (srcBlobPath == null || srcBlobPath.get(i) == null)
				srcBlob.add(null);
			else
				srcBlob.add(new File(srcBlobPath.get(i)));
		}
		try {
			// Uploads run one at a time. If one fails, the blobs posted and added before it stay
			// added and the rest are skipped.
			for (int i = 0; i < blobName.size(); i++)
			{
				getClient().post(getHref()+"("+blobName.get(i)+")", srcBlob.get(i));
			
				JSONObject jBlob= new JSONObject();
				String srcBlobHref = getHref();
				jBlob.put(HREF, srcBlobHref.substring(0, srcBlobHref.length()-1)+"("+blobName.get(i)+")");
				jBlob.put(NAME, blobName.get(i));
				jBlob.put(ID, blobName.get(i));
				Blob blob = new Blob(getClient(), this, jBlob);
				this.addEntry(blob);
			}
		} catch (RestException e) {
			TracerManager.traceError(this.getClass(), e);
			throw new ResourceException(e.getErrorCode(), e);
		}
	}
	
	public void delBlob(String blobName) throws ResourceException {
		// The local entry is removed only after the remote delete returns, because a failed delete
		// throws before delEntry runs.
		this.getBlob(blobName).delete();
		this.delEntry(blobName);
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
