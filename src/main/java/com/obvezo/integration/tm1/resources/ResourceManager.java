/*
 * Facade that turns server, cube, view, dimension and element names into parsed resources by
 * walking the TM1 REST tree down from its root. Each public lookup starts again from getServers()
 * and calls parse() at every level on the way down. Only the Security and TM1 roots are held in
 * fields after they are first created. Both roots are built from a hand-made JSON whose href is
 * the app URL plus a fixed path, so their first parse() is a REST GET. Failures at any level reach
 * callers as ResourceException carrying the underlying ErrorCode.
 */
package com.obvezo.integration.tm1.resources;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.restclient.RestException;
import com.obvezo.integration.tm1.resources.security.Namespaces;
import com.obvezo.integration.tm1.resources.security.Security;
import com.obvezo.integration.tm1.resources.tm1.TM1;
import com.obvezo.integration.tm1.resources.tm1.server.Blob;
import com.obvezo.integration.tm1.resources.tm1.server.Blobs;
import com.obvezo.integration.tm1.resources.tm1.server.Cube;
import com.obvezo.integration.tm1.resources.tm1.server.Cubes;
import com.obvezo.integration.tm1.resources.tm1.server.Dimension;
import com.obvezo.integration.tm1.resources.tm1.server.Dimensions;
import com.obvezo.integration.tm1.resources.tm1.server.Element;
import com.obvezo.integration.tm1.resources.tm1.server.Elements;
import com.obvezo.integration.tm1.resources.tm1.server.Hierarchies;
import com.obvezo.integration.tm1.resources.tm1.server.Process;
import com.obvezo.integration.tm1.resources.tm1.server.Processes;
import com.obvezo.integration.tm1.resources.tm1.server.Server;
import com.obvezo.integration.tm1.resources.tm1.server.Servers;
import com.obvezo.integration.tm1.resources.tm1.server.Subset;
import com.obvezo.integration.tm1.resources.tm1.server.Subsets;
import com.obvezo.integration.tm1.resources.tm1.server.View;
import com.obvezo.integration.tm1.resources.tm1.server.Views;

import java.util.List;
import java.util.Objects;

public class ResourceManager {
    private static final String HREF = "href";
    /**
     * One client is shared by every resource this manager creates, directly or through the roots.
     */
    private Client restClient;
    private Security security;
    private TM1 tm1;
    
    /**
     * Only the client is built here; no request is made until a getter runs.
     */
    public ResourceManager(String url){
        this.restClient = new Client(url);
    }

    
    /**
     * Converts RestException into ResourceException with the same error code, so callers handle a
     * single exception type.
     */
    private String getAppURL() throws ResourceException{
		try {
			return this.restClient.getAppURL();
		} catch (RestException e) {
        	TracerManager.traceError(this.getClass(), e);
            throw new ResourceException(e.getErrorCode(), e);
		}
    }
    
    
    private Security getSecurity() throws ResourceException{
        // An href-only JSON makes Security a summary object, so the parse() call below is what
        // performs the GET.
        if(this.security == null){
            JSONObject json = new JSONObject();
            json.put(HREF, getAppURL()+"/security");
            
            this.security = new Security(this.restClient, null, json);
            this.security.parse();
        }
        
        return this.security;
    }
    
    public TM1 getTM1() throws ResourceException{
        // The TM1 root is created lazily the same way, and every server-level lookup goes through
        // it.
        if(this.tm1 == null){
            JSONObject json = new JSONObject();
            json.put(HREF, getAppURL()+"/tm1");
            
            this.tm1 = new TM1(this.restClient, null, json);
            this.tm1.parse();
        }
        return this.tm1; 
    }
    
    public Servers getServers() throws ResourceException{
        Servers servers = getTM1().getServers();
        servers.parse();
        
        return servers;
    }

    /**
     * Unlike getServer, this does not parse the server. It also sets the server's default
     * namespaces from the security root's namespace list.
     */
    private Server getUnloginServer(String serverName) throws ResourceException{
        Server server = getServers().getServer(serverName);
        
        //the default namespace list is taken from security.
        server.setDefaultNamespaces(getSecurity().getNamespaces());
        
        return server;
    }


    /**
     * Works on the unparsed server from getUnloginServer and parses only its namespace list.
     */
    public Namespaces getNamespaces(String serverName) throws ResourceException {
        Server server = getUnloginServer(serverName);
        Namespaces namespaces = server.getNamespaces();
        namespaces.parse();

        return namespaces;
    }
    
    /**
     * The server comes freshly from getUnloginServer, and this manager keeps no reference to it
     * after login returns.
     */
    public void login(String serverName, String namespace, String userName, String password) throws ResourceException{
        Server server = getUnloginServer(serverName);
        server.login(namespace, userName, password);
    }
    
    public String getDefaultNamespace(String serverName) throws ResourceException{
        // Passes the server name to getDefaultNamespace and returns only the chosen namespace's
        // name.
        return getNamespaces(serverName).getDefaultNamespace(serverName).getName();
    }
    
    
    /**
     * Parses the server before returning it; cube, dimension, process and blob lookups all start
     * here.
     */
    private Server getServer(String serverName) throws ResourceException{
        Server server = getServers().getServer(serverName);
        server.parse();
        
        return server;
    }

    public Cubes getCubes(String serverName) throws ResourceException{
        Cubes cubes = getServer(serverName).getCubes();
        cubes.parse();
        
        return cubes;
    }

    public Cube getCube(String serverName, String cubeName) throws ResourceException{
        // Each deeper getter rebuilds the chain through its parents, so this repeats the server
        // and cube-list lookups on every call.
        Cube cube = getCubes(serverName).getCube(cubeName);
        cube.parse();
        
        return cube;
    }

    public Dimensions getDimensions(String serverName, String cubeName) throws ResourceException{
        Dimensions dimensions = getCube(serverName, cubeName).getDimensions();
        dimensions.parse();
        
        return dimensions;
    }
    
    public Views getViews(String serverName, String cubeName) throws ResourceException{
        Views views = getCube(serverName, cubeName).getViews();
        views.parse();
        
        return views;
    }
    
    public View getView(String serverName, String cubeName, String viewName) throws ResourceException{
        View view = getViews(serverName, cubeName).getView(viewName);
        view.parse();
        
        return view;
    }
    
    /**
     * Parses every title subset before returning, so callers can read dimension names from them.
     * An empty list is returned as is.
     */
    public List<Subset> getViewTitles(String serverName, String cubeName, String viewName) throws ResourceException{
        List<Subset> subsets = getView(serverName, cubeName, viewName).getTitle();
        for(Subset s: subsets){
            s.parse();
        }
        return subsets;
    }
    
    public Subset getViewTitle(String serverName, String cubeName, String viewName, String dimensionName) throws ResourceException{
        // Linear search in list order, where the first match wins. Objects.equals lets a null name
        // match a subset whose dimension name is null. No match raises subsetNotFound.
        for(Subset s:getViewTitles(serverName, cubeName, viewName)){
            if(Objects.equals(s.getDimensionName(), dimensionName)){
                return s;
            }
        }
        
        throw new ResourceException(ErrorCode.subsetNotFound);
    }
    
    public Element getTitleElement(String serverName, String cubeName, String viewName, String dimensionName, String elementName) throws ResourceException{
        // The element is searched in the title subset's element list, not in the dimension's full
        // list, and is then parsed.
        Element element = getViewTitle(serverName, cubeName, viewName, dimensionName).getElements().getElement(elementName);
        element.parse();
        
        return element;
    }

    /**
     * Same pattern as the titles, applied to the view's column subsets.
     */
    public List<Subset> getViewColumns(String serverName, String cubeName, String viewName) throws ResourceException{
        List<Subset> subsets = getView(serverName, cubeName, viewName).getColumn();
        for(Subset s: subsets){
            s.parse();
        }
        return subsets;
    }
    
    public Subset getViewColumn(String serverName, String cubeName, String viewName, String dimensionName) throws ResourceException{
        // Matches by dimension name as the title lookup does, throwing subsetNotFound when no
        // column subset fits.
        for(Subset s:getViewColumns(serverName, cubeName, viewName)){
            if(Objects.equals(s.getDimensionName(), dimensionName)){
                return s;
            }
        }
        
        throw new ResourceException(ErrorCode.subsetNotFound);
    }
    
    public Element getColumnElement(String serverName, String cubeName, String viewName, String dimensionName, String elementName) throws ResourceException{
        Element element = getViewColumn(serverName, cubeName, viewName, dimensionName).getElements().getElement(elementName);
        element.parse();
        
        return element;
    }

    /**
     * Same pattern again for the view's row subsets.
     */
    public List<Subset> getViewRows(String serverName, String cubeName, String viewName) throws ResourceException{
        List<Subset> subsets = getView(serverName, cubeName, viewName).getRow();
        for(Subset s: subsets){
            s.parse();
        }
        return subsets;
    }
    
    public Subset getViewRow(String serverName, String cubeName, String viewName, String dimensionName) throws ResourceException{
        // The first row subset with an equal dimension name is returned; otherwise subsetNotFound
        // is thrown.
        for(Subset s:getViewRows(serverName, cubeName, viewName)){
            if(Objects.equals(s.getDimensionName(), dimensionName)){
                return s;
            }
        }
        
        throw new ResourceException(ErrorCode.subsetNotFound);
    }
    
    public Element getRowElement(String serverName, String cubeName, String viewName, String dimensionName, String elementName) throws ResourceException{
        Element element = getViewRow(serverName, cubeName, viewName, dimensionName).getElements().getElement(elementName);
        element.parse();
        
        return element;
    }
    
    /**
     * Server-wide dimension list, separate from the per-cube list returned by the two-argument
     * overload.
     */
    public Dimensions getDimensions(String serverName) throws ResourceException{
        Dimensions dimensions = getServer(serverName).getDimensions();
        dimensions.parse();
        
        return dimensions;
    }
    
    /**
     * Private helper shared by the subset, hierarchy and element lookups, each of which parses the
     * dimension first.
     */
    private Dimension getDimension(String serverName, String dimensionName) throws ResourceException{
        Dimension dimension = getDimensions(serverName).getDimension(dimensionName);
        dimension.parse();
        
        return dimension;
    }
    
    public Subsets getSubsets(String serverName, String dimensionName) throws ResourceException{
        Subsets subsets = getDimension(serverName, dimensionName).getSubsets();
        subsets.parse();
        
        return subsets;
    }
    
    public Hierarchies getHierarchies(String serverName, String dimensionName) throws ResourceException{
        Hierarchies hierarchies = getDimension(serverName, dimensionName).getHierarchies();
        hierarchies.parse();
        
        return hierarchies;
    }

    /**
     * These elements come from the dimension itself, unlike the title, column and row element
     * getters, which search a subset.
     */
    public Elements getElements(String serverName, String dimensionName) throws ResourceException{
        Elements elements = getDimension(serverName, dimensionName).getElements();
        elements.parse();
        
        return elements;
    }
    
    public Element getElement(String serverName, String dimensionName, String elementName) throws ResourceException{
        Element element = getElements(serverName, dimensionName).getElement(elementName);
        element.parse();
        
        return element;
    }
    
    /**
     * Processes hang directly off the parsed server, so no cube or dimension is involved.
     */
    public Processes getProcesses(String serverName) throws ResourceException{
        Processes processes = getServer(serverName).getProcesses();
        processes.parse();
        
        return processes;
    }
    
    public Process getProcess(String serverName, String processName) throws ResourceException{
        Process process = getProcesses(serverName).getProcess(processName);
        process.parse();
        
        return process;
    }
    
    /**
     * Blobs are reached the same way as processes, from the parsed server.
     */
    public Blobs getBlobs(String serverName) throws ResourceException{
        Blobs blobs = getServer(serverName).getBlobs();
        blobs.parse();
        
        return blobs;
    }

    public Blob getBlob(String serverName, String blobName) throws ResourceException{
        Blob blob = getBlobs(serverName).getBlob(blobName);
        blob.parse();
        
        return blob;
    }
}
