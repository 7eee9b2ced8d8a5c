package com.obvezo.integration.tm1.resources;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.restclient.Client;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A list of TM1 resources, kept in the order read.
 * 
 */
public abstract class ResourceArray extends ResourceBase {
	// no initializer: entries are added while the super constructor parses the detail
	private List<ResourceEntry> entries;

	public ResourceArray(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	public void addEntry(ResourceEntry entry) {
		getEntries().add(entry);
	}

	public ResourceEntry getEntry(String name) {
		for (ResourceEntry entry : getEntries()) {
			if (entry.getName().equals(name)) {
				return entry;
			}
		}
		return null;
	}

	public void delEntry(String name) {
		getEntries().remove(getEntry(name));
	}

	public List<ResourceEntry> getEntries() {
		if (entries == null) {
			entries = new ArrayList<ResourceEntry>();
		}
		return entries;
	}
}
