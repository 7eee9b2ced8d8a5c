/*
 * Session object of type NAMESPACE over a security Namespace resource. It exposes the namespace
 * identifier taken from the resource's id, and queryChildren gives null for any type.
 */
package com.obvezo.integration.tm1.session;

import com.obvezo.integration.tm1.resources.ResourceEntry;

import java.util.List;

public class Namespace extends TM1Object {

	private com.obvezo.integration.tm1.resources.security.Namespace resNamespace;

	public Namespace(TM1Object parent, ResourceEntry resource) {
		super(parent, resource, Type.NAMESPACE);
		// The constructor fails with ClassCastException unless the entry is a security Namespace.
		resNamespace = (com.obvezo.integration.tm1.resources.security.Namespace)resource;
	}

	/**
	 * @return the namespace identifier, "TM1Basic..." or "CAMbibus..."
	 */
	public String getIdentifier() {
		return resNamespace.getNamespaceID();
	}

	@Override
	protected List<TM1Object> queryChildren(Type _type) throws SessionException {
		return null;
	}
}
