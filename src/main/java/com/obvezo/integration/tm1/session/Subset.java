/*
 * Models a subset that sits either under a dimension or under some other parent. Under a Dimension
 * it keeps the base name, id and JSON. Under any other parent, getName, getID and toJSONObject
 * present it as its dimension, and the JSON adds the selected element when there is one. Its
 * elements are read from the subset resource rather than through the request handler, then sorted
 * by index.
 */
package com.obvezo.integration.tm1.session;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Subset extends TM1Object {

	/**
	 * Cast at construction. Supplies the selected element, the elements and the dimension name and
	 * id.
	 */
	private com.obvezo.integration.tm1.resources.tm1.server.Subset resSubset;
	private static final String SELECTED_ELEMENT = "selected_element";
	
	public Subset(TM1Object parent, ResourceEntry resource) {
		super(parent, resource, Type.SUBSET);
		resSubset = (com.obvezo.integration.tm1.resources.tm1.server.Subset)resource;
	}
	
	public String getSelectedElement() {
		return resSubset.getSelElementName();
	}

	public List<String> listElements() throws SessionException {
		return getChildrenName(Type.ELEMENT);
	}
	
	public Element getElement(String elementName) throws SessionException {
		return (Element) getChild(Type.ELEMENT, elementName);
	}
	
	@SuppressWarnings("unchecked")
	/* (non-Javadoc)
     * @see com.obvezo.integration.tm1.session.TM1Object#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
        if(this.getParent() instanceof Dimension) {
        	return super.toJSONObject();
        }
        // Outside a dimension the subset is written out as its dimension.
		JSONObject jso = new JSONObject();
		jso.put(NAME, getName());
		jso.put(TYPE, Type.DIMENSION.toString());
		// The selected-element key is written only when a value exists.
		if(getSelectedElement()!=null) jso.put(SELECTED_ELEMENT, getSelectedElement());
		return jso;
	}

	@Override
	protected List<TM1Object> queryChildren(Type _type) throws SessionException {
		List<TM1Object> result = null;
		try {
			switch (_type) {
			case ELEMENT:
				{
					// Taken from the subset resource, so the server and dimension names are not
					// needed here.
					List<ResourceEntry> resultRes = resSubset.getElements().getEntries();
					// Sorted by ascending element index, as in Dimension. A shared index keeps
					// only the last element.
					TreeMap<Integer,TM1Object> elementMap = new TreeMap<Integer,TM1Object>(); 
	                for (ResourceEntry resource : resultRes) {
	                	Element element = new Element(this, resource);
	                	Integer index = element.getIndex();
	                	elementMap.put(index, element);
	                }
	                result = new ArrayList<TM1Object>(elementMap.values());
                }
				break;
			default:
				break;
			}
		} catch (ResourceException e) {
			TracerManager.traceError(this.getClass(), e);
			List<String> args = new ArrayList<String>();
			args.add(getFullName());
			args.add(e.getLocalizedMessage());
			throw new SessionException(e.getErrorCode(), e, args);
		}
		return result;
	}

	@Override
	public String getName() {
		// Outside a dimension this returns the dimension's name, which is also what toJSONObject
		// writes as the name.
		if(this.getParent() instanceof Dimension) {
        	return super.getName();
        }
	    return resSubset.getDimensionName();
	}

	@Override
	public String getID() {
		if(this.getParent() instanceof Dimension) {
        	return super.getID();
        }
	    // The dimension's id stands in for the subset's id when the parent is not a Dimension.
	    return resSubset.getDimensionID();
	}
	
}
