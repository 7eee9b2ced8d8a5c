/*
 * Base for REST resources built from a bare name, from summary JSON that carries an href, or from
 * full detail JSON, with subclasses filling their own fields through parseDetail(). A summary-only
 * object is fetched from its href the first time parse() runs, and the response is handed to
 * parseDetail(). An object given detail JSON is parsed during construction instead. URLs are built
 * by walking up the parent chain and joining the client's app URL with each level's relative path.
 */
package com.obvezo.integration.tm1.resources;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.restclient.RestException;

import java.io.IOException;

public abstract class ResourceBase implements Resource {
    public static final String HREF = "href";

	private static final String NAME = "name";
	
	private static final String SELF = "self";
	
    private Client restClient;
    private Resource parent;
    private JSONObject jSummary;
    private JSONObject jDetail;
    private String name;
    private String href;
    /**
     * Set only after parseDetail() returns; once true, parse() neither refetches nor reparses.
     */
    private Boolean bParsed = false;

    protected abstract String getPMHubRelativePath();
    protected abstract String getRestAPIRelativePath();
    /**
     * Subclasses read their fields from getDetail(), which is already assigned when this runs.
     */
    protected  abstract void parseDetail();
    
    /**
     * With only a name, href stays null until getHref() derives it, and parse() must then fetch
     * the detail over REST.
     */
    public ResourceBase(Client restClient, Resource parent, String name) {
        this.restClient = restClient;
        this.parent = parent;
        this.jSummary = this.jDetail = null;
        this.name = name;
        this.href = null;
    }

    public ResourceBase(Client restClient, Resource parent, JSONObject json) {
        this.restClient = restClient;
        this.parent = parent;
        //if JSONObject contains href, it represents summary data.
        if(json.containsKey(HREF)){
            this.jSummary = json;
            this.jDetail = null;
            this.href = (String)json.get(HREF);
            this.name = (String)json.get(NAME);
        }
        else{
            // Without href, a nested self node becomes the summary and the whole object the
            // detail. Otherwise the object plays both roles, so name and href are read from the
            // summary either way.
            JSONObject selfNode = (JSONObject)json.get(SELF);
            if(selfNode != null){
                this.jSummary = selfNode;
                this.jDetail = json;
            }
            else{
                this.jSummary = this.jDetail = json;
            }
            
            this.name = (String)this.jSummary.get(NAME);
            this.href = (String)this.jSummary.get(HREF);
            
            // Parsing at construction marks the object parsed, so a later parse() makes no
            // request.
            parse(jDetail);
        }
    }

    
    @Override
    public String getHref() { 
        // A failure is traced and swallowed, which returns null and leaves href unset so the next
        // call tries again.
        if(this.href == null){
            try {
                this.href = getPMHubURL();
            } catch (ResourceException e) {
            	TracerManager.traceError(getClass(), e);
            }
        }
        return this.href;
    }

    @Override
    public String getName() {        
        return this.name;
    }
    
    @Override
    public String getPMHubURL() throws ResourceException {
        // A root prefixes the client's app URL, and a child appends its path to the parent's URL.
        // For example, root path /r with child path /c gives the app URL followed by /r/c.
        if(this.parent == null){
        	try {
				return getClient().getAppURL()+getPMHubRelativePath();
			} catch (RestException e) {
            	TracerManager.traceError(getClass(), e);
                throw new ResourceException(e.getErrorCode(), e);
			}
        }
        else{
            return this.parent.getPMHubURL() + getPMHubRelativePath();
        }
    }

    @Override
    public String getRestAPIURL() throws ResourceException {
        if(this.parent == null){
            try {
				return getClient().getAppURL()+getRestAPIRelativePath();
			} catch (RestException e) {
            	TracerManager.traceError(getClass(), e);
                throw new ResourceException(e.getErrorCode(), e);
			}
        }
        else{
            return this.parent.getRestAPIURL() + getRestAPIRelativePath();
        }
    }
    
    @Override
    public void parse() throws ResourceException {
        if(isParsed()){
            return;
        }
        try{
            String jsonStr = null;
            //if detail exists, reuse it.
            if(this.jDetail != null){
                parse(this.jDetail);
            }
            else {
                // Reached only when no detail JSON exists; the fetched body becomes jDetail
                // through parse(json).
                jsonStr = getClient().get(getHref());
                JSONObject json = JSONObject.parse(jsonStr);
                parse(json);
            }
        }
        catch (IOException e1) {
			TracerManager.traceError(this.getClass(), e1);
			throw new ResourceException(ErrorCode.parsePropertyError, e1);
		}
        catch (RestException e) {
			TracerManager.traceError(this.getClass(), e);
			throw new ResourceException(e.getErrorCode(), e);
		}
    }
    
    private Boolean isParsed() {
        return this.bParsed;
    }

    private void parse(JSONObject json) {
        this.jDetail = json;
        parseDetail();
        this.bParsed = true;
    }
    
    public Client getClient(){
        return this.restClient;
    }
    
    protected JSONObject getSummary(){
    	return this.jSummary;
    }
    
    protected JSONObject getDetail(){
    	return this.jDetail;
    }
}
