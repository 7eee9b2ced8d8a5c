/*
 * Models a cube in a tree of TM1 objects. queryChildren asks the request handler for this cube's
 * views or dimensions and wraps each resource entry in a View or Dimension with this cube as its
 * parent. Every such request passes the server name, which is taken from the parent when the cube
 * is built, together with the cube's own name. Any ResourceException is traced and rethrown as a
 * SessionException whose arguments are the full name and the message.
 */
package com.obvezo.integration.tm1.session;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;

import java.util.ArrayList;
import java.util.List;

public class Cube extends TM1Object {

	private static final String MEASURE = "measure";
	private String serverName;
	/**
	 * The same resource entry the base class holds, cast to the server-side cube type. The
	 * constructor's cast throws ClassCastException if the entry is of another type.
	 */
	private com.obvezo.integration.tm1.resources.tm1.server.Cube resCube;

	
	public Cube(TM1Object parent, ResourceEntry resource) {
		super(parent, resource, Type.CUBE);
		resCube = (com.obvezo.integration.tm1.resources.tm1.server.Cube)getResourceEntry();
		// Assumes the direct parent is the server. Dimension reaches the server through
		// getParent() of its cube for the same reason.
		serverName = parent.getName();
	}
	
	public List<String> listViews() throws SessionException {
		return getChildrenName(Type.VIEW);
	}
	
	public View getView(String viewName) throws SessionException {
		return (View) getChild(Type.VIEW, viewName);
	}
	
	public List<String> listDimensions() throws SessionException {
		return getChildrenName(Type.DIMENSION);
	}
	
	public Dimension getDimension(String dimensionName) throws SessionException {
		return (Dimension) getChild(Type.DIMENSION, dimensionName);
	}

	@Override
	protected List<TM1Object> queryChildren(Type _type) throws SessionException {
		// Stays null for any type other than VIEW or DIMENSION.
		List<TM1Object> result = null;
		try {
			List<ResourceEntry> resultRes;
			switch (_type) {
			case VIEW:
				resultRes = getRequestHandler().getViews(serverName, getName());
				result = new ArrayList<TM1Object>();
                for (ResourceEntry resource : resultRes) {
                	result.add(new View(this, resource));
                }
                break;
			case DIMENSION:
				resultRes = getRequestHandler().getDimensions(serverName, getName());
				result = new ArrayList<TM1Object>();
                for (ResourceEntry resource : resultRes) {
                	result.add(new Dimension(this, resource));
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
	public String getMeasureDimension() {
		return resCube.getMeasureDimension();
	}
	
	public List<String> getDimensionOrder() throws SessionException {
		List<String> dimensionNameOrder = new ArrayList<String>(); 
		try {
			// These are ids from the cube resource, but each one is passed to getDimension as a
			// child name. The result therefore holds getName() of each match, in the resource's
			// order.
			List<String> dimensionIdOrder = resCube.getDimensionOrder();
			for (String dimensionID : dimensionIdOrder) {
				dimensionNameOrder.add(getDimension(dimensionID).getName());
			}
		}
		catch(ResourceException e) {
			TracerManager.traceError(this.getClass(), e);
			List<String> args = new ArrayList<String>();
			args.add(getFullName());
			args.add(e.getLocalizedMessage());
			throw new SessionException(e.getErrorCode(), e, args);
		}
		return dimensionNameOrder;
	}
	
    @SuppressWarnings("unchecked")
	/* (non-Javadoc)
     * @see com.obvezo.integration.tm1.session.TM1Object#toJSONObject()
     */
    @Override
	public JSONObject toJSONObject() {
    	JSONObject jso = super.toJSONObject();
		// Adds the measure dimension to the base JSON under the key "measure". Its value may be
		// null if the resource has none.
		jso.put(MEASURE, this.getMeasureDimension());
    	return jso;
    }
}
