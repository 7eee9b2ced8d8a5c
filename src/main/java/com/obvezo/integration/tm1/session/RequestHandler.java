/*
 * Acts as a thin facade over a single ResourceManager built from the service URL. Each method
 * forwards server, cube, dimension or object names to it. Most methods unwrap the returned
 * collection to its entries with getEntries. ResourceException passes straight through, and the
 * session objects catch it and convert it. The constructor is package-private, so only classes in
 * this package can create a handler.
 */
package com.obvezo.integration.tm1.session;

import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;
import com.obvezo.integration.tm1.resources.ResourceManager;

import java.io.BufferedWriter;
import java.util.List;

public class RequestHandler {

	/**
	 * Every call made through this handler goes to this one manager.
	 */
	private ResourceManager resourceManager;
	
	RequestHandler(String url) {
		resourceManager = new ResourceManager(url);
	}

	public String getTM1Version() throws ResourceException {
		return resourceManager.getTM1().getVersion();
	}
	
	void login(String serverName, String namespace, String user, String password) throws ResourceException {
		// A null or empty namespace is replaced by the server's default before login.
		// Server.login(user, pwd) relies on this by passing null.
		if (namespace == null || namespace.isEmpty()) {
			namespace = resourceManager.getDefaultNamespace(serverName);
		}
		resourceManager.login(serverName, namespace, user, password);
	}
	
	List<ResourceEntry> getServers() throws ResourceException {
		return resourceManager.getServers().getEntries();
	}
	
	List<ResourceEntry> getNamespaces(String _serverName) throws ResourceException {
		return resourceManager.getNamespaces(_serverName).getEntries();
	}
	
	List<ResourceEntry> getCubes(String _serverName) throws ResourceException {
		return resourceManager.getCubes(_serverName).getEntries();
	}
	
	List<ResourceEntry> getDimensions(String _serverName, String _cubeName) throws ResourceException {
		return resourceManager.getDimensions(_serverName, _cubeName).getEntries();
	}
	
	/**
	 * Reads the order from the cube resource itself, not from its dimension list.
	 */
	List<String> getDimensionOrder(String _serverName, String _cubeName) throws ResourceException {
		return resourceManager.getCube(_serverName, _cubeName).getDimensionOrder();
	}

	List<ResourceEntry> getViews(String _serverName, String _cubeName) throws ResourceException {
		return resourceManager.getViews(_serverName, _cubeName).getEntries();
	}
	
	/**
	 * This method and the column and row variants return the view's axis subsets as Subset
	 * resources rather than entry lists.
	 */
	List<com.obvezo.integration.tm1.resources.tm1.server.Subset> getTitle(String _serverName, String _cubeName, String _viewName) throws ResourceException {
		return resourceManager.getViewTitles(_serverName, _cubeName, _viewName);
	}

	List<com.obvezo.integration.tm1.resources.tm1.server.Subset> getColumn(String _serverName, String _cubeName, String _viewName) throws ResourceException {
		return resourceManager.getViewColumns(_serverName, _cubeName, _viewName);
	}

	List<com.obvezo.integration.tm1.resources.tm1.server.Subset> getRow(String _serverName, String _cubeName, String _viewName) throws ResourceException {
		return resourceManager.getViewRows(_serverName, _cubeName, _viewName);
	}
	
	/**
	 * The one-argument overload lists the server's dimensions, and the two-argument overload lists
	 * a cube's.
	 */
	List<ResourceEntry> getDimensions(String _serverName) throws ResourceException {
		return resourceManager.getDimensions(_serverName).getEntries();
	}
	
	List<ResourceEntry> getSubsets(String _serverName, String _dimensionName) throws ResourceException {
		return resourceManager.getSubsets(_serverName, _dimensionName).getEntries();
	}
	
	List<ResourceEntry> getHierarchies(String _serverName, String _dimensionName) throws ResourceException {
		return resourceManager.getHierarchies(_serverName, _dimensionName).getEntries();
	}

	List<ResourceEntry> getElements(String _serverName, String _dimensionName) throws ResourceException {
		return resourceManager.getElements(_serverName, _dimensionName).getEntries();
	}

	List<ResourceEntry> getProcesses(String _serverName) throws ResourceException {
		return resourceManager.getProcesses(_serverName).getEntries();
	}

	/**
	 * Looks the process up by name on each call, then runs it with the given parameter.
	 */
	void execProcess(String _serverName, String _processName, String _parameter) throws ResourceException {
		resourceManager.getProcess(_serverName, _processName).exec(_parameter);
	}

	/**
	 * The blob methods take an object name, and Server passes its own name. addBlobs hands both
	 * lists to the resource unchanged.
	 */
	public void addBlob(String objName, String blobName, String blobData) throws ResourceException {
		resourceManager.getBlobs(objName).addBlob(blobName, blobData);
	}

	public void addBlobs(String objName, List<String> blobNames, List<String> blobData) throws ResourceException {
		resourceManager.getBlobs(objName).addBlobs(blobNames, blobData);
	}

	public void delBlob(String objName, String blobName) throws ResourceException {
		resourceManager.getBlobs(objName).delBlob(blobName);
	}

	public void downloadBlob(String objName, String blobName, BufferedWriter output) throws ResourceException {
		resourceManager.getBlob(objName, blobName).download(output);
	}
	
	/**
	 * Server.queryChildren calls this for each cube and skips the cube when the result is null.
	 */
	public String getCubeMeasureDimension(String _serverName, String _cubeName) throws ResourceException {
		return resourceManager.getCube(_serverName, _cubeName).getMeasureDimension();
	}
}
