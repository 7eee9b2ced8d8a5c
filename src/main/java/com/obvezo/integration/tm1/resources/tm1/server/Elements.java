/*
 * Holds the elements of one dimension. getHref adds a query that asks for each element's id, name,
 * alias, level and index. parseDetail turns each item of the returned elements array into an
 * Element child, and getDimensionName reads the owning dimension's name from the same detail.
 */
package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceArray;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

/**
 * 
 * Entry for Elements Entity which contain a set of Element Entity.
 * 
 */

public class Elements extends ResourceArray {
	private static final String ELEMENTS = "elements";
	private static final String QUERYSTRING = "element.properties=[id,name,alias,level,index]";
	
	

	/**
	 * @param rc REST Client for communication
	 * @param parent Parent resource of TM1 entity
	 * @param jEntry JSON of TM1 resource including detail data
	 */
	public Elements(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	@Override
	public String getHref() {
		// Each call starts again from the base href, so the query is added once per call and never
		// piles up.
		String queryHref = super.getHref();

		// Joins with "?" when the href has no query yet, otherwise with "&". For example, "h"
		// becomes "h?element.properties=..." and "h?a=1" becomes "h?a=1&element.properties=...",
		// with the query encoded.
		String splitChar = URIUtil.getQuery(queryHref)==null ? "?" : "&";
		try {
			queryHref += splitChar+URIUtil.encodeQuery(QUERYSTRING, "UTF-8");
		} catch (URIException e) {
			// On an encoding failure the error is only traced, and the href is returned without
			// the element query.
			TracerManager.traceError(this.getClass(), "queryString Error : "+QUERYSTRING);
		}
		
		return queryHref;
	}

	@Override
	protected void parseDetail() {
		JSONArray jArray = (JSONArray)getDetail().get(ELEMENTS);

		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jElement = (JSONObject)jArray.get(i);

			Element element = new Element(getClient(), this, jElement);
			addEntry(element);
		}
	}

	public String getDimensionName() {
		return (String)((JSONObject)getDetail().get("dimension")).get("name");
	}

	public Element getElement(String name) {
		return (Element)getEntry(name);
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
