/*
 * Models one cube on a server. parseDetail builds its Views and Dimensions children from nested
 * parts of the detail and records the name of the measures dimension. getDimensionOrder fetches
 * the cube's dimension names in their original order with a separate GET and caches them. The REST
 * path is the URL-encoded cube name.
 */
package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.restclient.RestException;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.util.URIUtil;

public class Cube extends ResourceEntry {
	private static final String CUBE = "cube";
	private static final String VIEWS = "views";
	private static final String MEASURES = "measures";
	private static final String NAME = "name";
	private static final String DIMENSIONS = "dimensions";
	
	private Views views;
	private Dimensions dimensions;
	private List<String> dimOrder;
	private String measureDim;

	public Cube(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	public void parseDetail() {
		JSONObject jCube = (JSONObject)getDetail().get(CUBE);
		
		JSONObject jView = (JSONObject)jCube.get(VIEWS);
		this.views = new Views(getClient(), this, jView);
		
		JSONObject jDims = (JSONObject)jCube.get(DIMENSIONS);
		this.dimensions = new Dimensions(getClient(), this, jDims);
		
		JSONObject jMeasure = (JSONObject)jCube.get(MEASURES);
		// Measures are optional in the detail; without them measureDim stays null.
		if (jMeasure != null)
			this.measureDim = (String)jMeasure.get(NAME);
	}
	
	public Views getViews() {
		return views;
	}
	
	public void setViews(Views v) {
		views = v;
	}
	
	public Dimensions getDimensions() {
		return dimensions;
	}
	
	public String getMeasureDimension() {
		return measureDim;
	}
	
	@Override
	protected String getRestAPIRelativePath() {
		try {
			// URLEncoder uses form encoding, so spaces become plus signs: name "Sales Plan" gives
			// "/Sales+Plan". Java always supports UTF-8, so the empty fallback below does not
			// occur in practice.
			return "/"+URLEncoder.encode(getName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Get dimension order of current cube.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getDimensionOrder() throws ResourceException {
		// The list is fetched on the first call and reused afterwards. Nothing clears it, so later
		// changes to the cube are not reflected.
		if (dimOrder == null) {
			try {
				String queryString = URIUtil.encodeQuery("cube={\"_properties\":\"dimensions\"}&dimensions={\"cubeDimensionOrder\":\"original\"}", "UTF-8");
				JSONObject jCube = JSONObject.parse(getClient().get(this.getRestAPIURL()+"?"+queryString));
				// The response is read as an object with a top-level dimensions array of names.
				// For example, {"dimensions":["Year","Region"]} yields ["Year","Region"].
				JSONArray jDims = (JSONArray)jCube.get("dimensions");
			
				dimOrder = new ArrayList<String>();
				for (int i = 0; i < jDims.size(); i++){
					String dimName = (String)jDims.get(i);
					dimOrder.add(dimName);
				}
			} catch (RestException e) {
				TracerManager.traceError(this.getClass(), e);
				throw new ResourceException(e.getErrorCode(), e);
			} catch (IOException e) {
				// A response that cannot be parsed is reported as parsePropertyError instead of
				// the I/O error itself.
				TracerManager.traceError(this.getClass(), e);
				throw new ResourceException(ErrorCode.parsePropertyError, e);
			}
		}
		return dimOrder;
	}

	@Override
	protected String getPMHubRelativePath() {
		throw new UnsupportedOperationException();
	}
}
