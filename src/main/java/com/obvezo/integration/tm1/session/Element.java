/*
 * Session-level element that wraps a resource Element and exposes its index. It has no children,
 * so queryChildren returns null for any type.
 */
package com.obvezo.integration.tm1.session;

import com.obvezo.integration.tm1.resources.ResourceEntry;

import java.util.List;

public class Element extends TM1Object {

	private com.obvezo.integration.tm1.resources.tm1.server.Element resElement;

	public Element(TM1Object parent, ResourceEntry resource) {
		super(parent, resource, Type.ELEMENT);
		// The constructor throws ClassCastException unless the entry is a resources Element.
		resElement = (com.obvezo.integration.tm1.resources.tm1.server.Element)resource;
	}

	/**
	 * @return the position of the element in its dimension
	 */
	public Integer getIndex() {
		return resElement.getIndex();
	}

	@Override
	protected List<TM1Object> queryChildren(Type _type) throws SessionException {
		return null;
	}
}
