/*
 * Reads one subset's detail on demand: the dimension it draws from, its selected element and its
 * Elements, all taken from the detail's "subset" object. The three string getters call parse()
 * through parseTraced, so a failed parse is traced and they return whatever the fields hold, null
 * if never filled. getElements instead lets the ResourceException reach its caller.
 */
package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;

/**
 * 
 * Entry for Subset Entity: the elements selected from one dimension, in a view or in the dimension itself.
 * 
 */
public class Subset extends ResourceEntry {
	private static final String SUBSET = "subset";
	private static final String DIMENSION = "dimension";
	private static final String ELEMENTS = "elements";
	private static final String SELECTED_ELEMENT = "selectedElement";
	private static final String ID = "id";
	private static final String NAME = "name";

	private String dimensionID;
	private String dimensionName;
	private String selElementName;
	private Elements elements;

	public Subset(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	public void parseDetail() {
		// If the "subset" or "dimension" object is missing, a NullPointerException follows, and
		// parseTraced does not catch it.
		JSONObject jSubset = (JSONObject)getDetail().get(SUBSET);

		JSONObject jDimension = (JSONObject)jSubset.get(DIMENSION);
		this.dimensionID = (String)jDimension.get(ID);
		this.dimensionName = (String)jDimension.get(NAME);

		// A missing key leaves selElementName null.
		this.selElementName = (String)jSubset.get(SELECTED_ELEMENT);

		JSONObject jElements = (JSONObject)jSubset.get(ELEMENTS);
		// The elements JSON becomes a child resource whose parent is this subset.
		this.elements = new Elements(getClient(), this, jElements);
	}

	public String getDimensionID() {
		parseTraced();
		return dimensionID;
	}

	public String getDimensionName() {
		parseTraced();
		return dimensionName;
	}

	public String getSelElementName() {
		parseTraced();
		return selElementName;
	}

	// the session's getName() and getID() read these and cannot throw: a failed parse is traced, as in getHref()
	private void parseTraced() {
		try {
			parse();
		} catch (ResourceException e) {
			TracerManager.traceError(getClass(), e);
		}
	}

	public Elements getElements() throws ResourceException {
		parse();
		return elements;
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
