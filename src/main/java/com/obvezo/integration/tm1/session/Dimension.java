/*
 * Models a dimension whose parent is either a server or a cube. The constructor works out the
 * server name from that parent, and queryChildren uses it with the dimension name to fetch
 * hierarchies, subsets or elements through the request handler. Elements are sorted by their index
 * before they are returned. The full name used in error arguments is the server name, the
 * separator and the dimension name.
 */
package com.obvezo.integration.tm1.session;

import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Dimension extends TM1Object {

	private String serverName;

	public Dimension(TM1Object parent, ResourceEntry resource) {
		super(parent, resource, Type.DIMENSION);
		// For any parent other than Server or Cube, serverName stays null. Requests and
		// getFullName then receive null in its place.
		if(parent instanceof Server) {
			serverName = parent.getName(); 
		}
		else if(parent instanceof Cube) {
			// A cube's parent is the server, so the server name is two levels up.
			serverName = parent.getParent().getName();
		}
	}
	
	public List<String> listSubsets() throws SessionException {
		return getChildrenName(Type.SUBSET);
	}
	
	public Subset getSubset(String subsetName) throws SessionException {
		return (Subset) getChild(Type.SUBSET, subsetName);
	}
	
	public List<String> listHierarchies() throws SessionException {
		return getChildrenName(Type.HIERARCHY);
	}
	
	public Hierarchy getHierarchy(String hierarchyName) throws SessionException {
		return (Hierarchy) getChild(Type.HIERARCHY, hierarchyName);
	}
	
	public List<String> listElements() throws SessionException {
		return getChildrenName(Type.ELEMENT);
	}
	
	public Element getElement(String elementName) throws SessionException {
		return (Element) getChild(Type.ELEMENT, elementName);
	}

	@Override
	protected List<TM1Object> queryChildren(Type _type) throws SessionException {
		List<TM1Object> result = null;
		try {
			List<ResourceEntry> resultRes;
			switch (_type) {
			case HIERARCHY:
				resultRes = getRequestHandler().getHierarchies(serverName, getName());
				result = new ArrayList<TM1Object>();
                for (ResourceEntry resource : resultRes) {
                	result.add(new Hierarchy(this, resource));
                }
                break;
			case SUBSET:
				resultRes = getRequestHandler().getSubsets(serverName, getName());
				result = new ArrayList<TM1Object>();
                for (ResourceEntry resource : resultRes) {
                	result.add(new Subset(this, resource));
                }
				break;
			case ELEMENT:
				{
					resultRes = getRequestHandler().getElements(serverName, getName());
					// Keying by element index returns the elements in ascending index order,
					// whatever order the request gave. For example, indices 3, 1 and 2 come out as
					// 1, 2, 3. If two elements share an index, the later one replaces the earlier,
					// so the list can be shorter than the response.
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
	protected String getFullName() {
		// With server "S" and dimension "D" this gives S, then NAME_SEPARATOR, then D. Server
		// overrides this to return its name alone.
		return serverName+NAME_SEPARATOR+getName();
	}

}
