/*
 * Parses a view's detail into three ordered lists of Subset objects, one each for the title,
 * column and row axes. Every subset has this view as parent. The getters return the lists that
 * parseDetail built, or null before it runs.
 */
package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceEntry;

import java.util.ArrayList;
import java.util.List;

public class View extends ResourceEntry {
	private static final String VIEW = "view";
	private static final String TITLE = "title";
	private static final String COLUMN = "column";
	private static final String ROW = "row";

	private List<Subset> title;
	private List<Subset> column;
	private List<Subset> row;

	public View(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	public void parseDetail() {
		JSONObject jView = (JSONObject)getDetail().get(VIEW);
		// The view object must hold all three axis arrays. For example, a view with one column
		// subset and an empty title array gives title size 0 and column size 1.
		this.title = parseSubsets((JSONArray)jView.get(TITLE));
		this.column = parseSubsets((JSONArray)jView.get(COLUMN));
		this.row = parseSubsets((JSONArray)jView.get(ROW));
	}

	/**
	 * Creates one Subset per array item, in order, without parsing it. An empty array gives an
	 * empty list, and a null array throws NullPointerException.
	 */
	private List<Subset> parseSubsets(JSONArray jArray) {
		List<Subset> subsets = new ArrayList<Subset>();
		for (int i = 0; i < jArray.size(); i++) {
			subsets.add(new Subset(getClient(), this, (JSONObject)jArray.get(i)));
		}
		return subsets;
	}

	public List<Subset> getTitle() {
		return title;
	}

	public List<Subset> getColumn() {
		return column;
	}

	public List<Subset> getRow() {
		return row;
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
