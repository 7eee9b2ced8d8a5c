/*
 * Session object of type HIERARCHY over a resource entry. It has no children, so queryChildren
 * gives null for every type.
 */
package com.obvezo.integration.tm1.session;

import com.obvezo.integration.tm1.resources.ResourceEntry;

import java.util.List;

public class Hierarchy extends TM1Object {

	public Hierarchy(TM1Object parent, ResourceEntry resource) {
		super(parent, resource, Type.HIERARCHY);
	}

	@Override
	protected List<TM1Object> queryChildren(Type _type) throws SessionException {
		return null;
	}
}
