/*
 * Holds one dimension's three child lists: elements, subsets and hierarchies. Each is built from
 * the object of that name inside the detail's dimension object, with this dimension as parent. The
 * getters return whatever parseDetail last stored, so they give null before it runs. Neither
 * relative path is supported.
 */
package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceEntry;

public class Dimension extends ResourceEntry {
	private static final String DIMENSION = "dimension";
	private static final String ELEMENTS = "elements";
	private static final String SUBSETS = "subsets";
	private static final String HIERARCHIES = "hierarchies";

	private Elements elements;
	private Subsets subsets;
	private Hierarchies hierarchies;

	public Dimension(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	public void parseDetail() {
		JSONObject jDimension = (JSONObject)getDetail().get(DIMENSION);

		// Each child receives only its own sub-object of the dimension JSON; a missing key passes
		// null to that child's constructor. A missing dimension object throws NullPointerException
		// at this line.
		JSONObject jElements = (JSONObject)jDimension.get(ELEMENTS);
		this.elements = new Elements(getClient(), this, jElements);

		JSONObject jSubsets = (JSONObject)jDimension.get(SUBSETS);
		this.subsets = new Subsets(getClient(), this, jSubsets);

		JSONObject jHierarchies = (JSONObject)jDimension.get(HIERARCHIES);
		this.hierarchies = new Hierarchies(getClient(), this, jHierarchies);
	}

	/**
	 * Returns the list built by the last parseDetail call, or null if it has not run.
	 */
	public Elements getElements() {
		return elements;
	}

	public Subsets getSubsets() {
		return subsets;
	}

	public Hierarchies getHierarchies() {
		return hierarchies;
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
