package com.obvezo.integration.tm1.resources;

/**
 * A node of the TM1 REST resource tree.
 */
public interface Resource {
	String getHref();
	String getName();
	String getPMHubURL() throws ResourceException;
	String getRestAPIURL() throws ResourceException;
	void parse() throws ResourceException;
}
