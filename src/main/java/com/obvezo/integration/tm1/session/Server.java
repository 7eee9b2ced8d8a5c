/*
 * Models a server node under the session. It logs in, exposes cubes, dimensions, processes and
 * namespaces as children, and manages blobs. Every request passes the server's own name. Each
 * ResourceException is traced and rethrown as a SessionException carrying the full name and the
 * message. Because getFullName returns the name alone, a dimension under this server builds its
 * full name from it. The server resource cast at construction supplies the security mode and
 * decides which namespaces are listed.
 */
package com.obvezo.integration.tm1.session;

import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.List;

public class Server extends TM1Object {

	/**
	 * The resource entry cast to the server type, kept for the namespace checks and the security
	 * mode.
	 */
	private com.obvezo.integration.tm1.resources.tm1.server.Server resServer;

	
	public Server(TM1Object parent, ResourceEntry resource) {
		super(parent, resource, Type.SERVER);
		resServer = (com.obvezo.integration.tm1.resources.tm1.server.Server)resource;
	}

	public void login(String user, String pwd) throws SessionException {
		try { 
			// Passes a null namespace, so the request handler falls back to the server's default
			// namespace.
			getRequestHandler().login(getName(), null, user, pwd);
		} catch (ResourceException e) {
			TracerManager.traceError(this.getClass(), e);
			List<String> args = new ArrayList<String>();
			args.add(getFullName());
			args.add(e.getLocalizedMessage());
			throw new SessionException(e.getErrorCode(), e, args);
		}
	}	
	
	public void login(String _namespace, String _user, String _pwd) throws SessionException {
		try { 
			// A null or empty namespace here gets the same default fallback as the two-argument
			// login.
			getRequestHandler().login(getName(), _namespace, _user, _pwd);
		} catch (ResourceException e) {
			TracerManager.traceError(this.getClass(), e);
			List<String> args = new ArrayList<String>();
			args.add(getFullName());
			args.add(e.getLocalizedMessage());
			throw new SessionException(e.getErrorCode(), e, args);
		}
	}

	public List<String> listCubes() throws SessionException {
		return getChildrenName(Type.CUBE);
	}
	
	public Cube getCube(String cubeName) throws SessionException {
		return (Cube) getChild(Type.CUBE, cubeName);
	}

	public List<String> listDimensions() throws SessionException {
		return getChildrenName(Type.DIMENSION);
	}
	
	public Dimension getDimension(String dimensionName) throws SessionException {
		return (Dimension) getChild(Type.DIMENSION, dimensionName);
	}
	
	public List<String> listProcesses() throws SessionException {
		return getChildrenName(Type.PROCESS);
	}
	
	public Process getProcess(String processName) throws SessionException {
		return (Process) getChild(Type.PROCESS, processName);
	}
	
	public List<String> listNamespaces() throws SessionException {
		return getChildrenName(Type.NAMESPACE);
	}
	
	public Namespace getNamespace(String namespaceName) throws SessionException {
		return (Namespace) getChild(Type.NAMESPACE, namespaceName);
	}
	
	public void addBlob(String blobName, String blobData) throws SessionException {
		try { 
			getRequestHandler().addBlob(getName(), blobName, blobData);
		} catch (ResourceException e) {
			TracerManager.traceError(this.getClass(), e);
			List<String> args = new ArrayList<String>();
			args.add(getFullName());
			args.add(e.getLocalizedMessage());
			throw new SessionException(e.getErrorCode(), e, args);
		}
	}	

	public void addBlobs(List<String> blobNames, List<String> blobData) throws SessionException {
		try { 
			getRequestHandler().addBlobs(getName(), blobNames, blobData);
		} catch (ResourceException e) {
			TracerManager.traceError(this.getClass(), e);
			List<String> args = new ArrayList<String>();
			args.add(getFullName());
			args.add(e.getLocalizedMessage());
			throw new SessionException(e.getErrorCode(), e, args);
		}
	}	

	public void delBlob(String blobName) throws SessionException {
		try { 
			getRequestHandler().delBlob(getName(), blobName);
		} catch (ResourceException e) {
			TracerManager.traceError(this.getClass(), e);
			List<String> args = new ArrayList<String>();
			args.add(getFullName());
			args.add(e.getLocalizedMessage());
			throw new SessionException(e.getErrorCode(), e, args);
		}
	}
	
	/**
	 * Deletes blobs one at a time in list order. The first failure stops the loop and throws, so
	 * blobs before it stay deleted and later ones are not tried. An empty list does nothing.
	 */
	public void delBlobs(List<String> blobNames) throws SessionException {
		for (String blobName : blobNames) {
			try { 
				getRequestHandler().delBlob(getName(), blobName);
			} catch (ResourceException e) {
				TracerManager.traceError(this.getClass(), e);
				List<String> args = new ArrayList<String>();
				args.add(getFullName());
				args.add(e.getLocalizedMessage());
				throw new SessionException(e.getErrorCode(), e, args);
			}
		}
	}
	
	public void downloadBlob(String blobName, BufferedWriter output)  throws SessionException {
		try { 
			// The blob content is written to the caller's writer. This method does not flush or
			// close it.
			getRequestHandler().downloadBlob(getName(), blobName, output);
		} catch (ResourceException e) {
			TracerManager.traceError(this.getClass(), e);
			List<String> args = new ArrayList<String>();
			args.add(getFullName());
			args.add(e.getLocalizedMessage());
			throw new SessionException(e.getErrorCode(), e, args);
		}
	}

	@Override
	protected List<TM1Object> queryChildren(Type _type) throws SessionException {
		List<TM1Object> result = null;
		try {
			List<ResourceEntry> resultRes;
			switch (_type) {
			case CUBE:
				// Listing cubes costs one request for the list plus one measure-dimension request
				// per cube. Five entries, for example, mean six requests.
				resultRes = getRequestHandler().getCubes(getName());
				result = new ArrayList<TM1Object>();
                for (ResourceEntry resource : resultRes) {
                	// A cube is kept only when its measure dimension is not null, so the cube
                	// count can be lower than the entry count.
                	if(getRequestHandler().getCubeMeasureDimension(getName(), resource.getName())!=null){
	                	result.add(new Cube(this, resource));
                	}
                }
                break;
			case DIMENSION:
				    resultRes = getRequestHandler().getDimensions(getName());
					result = new ArrayList<TM1Object>();
	                for (ResourceEntry resource : resultRes) {
	                	result.add(new Dimension(this, resource));
	                }
	                break;
			case PROCESS:
				resultRes = getRequestHandler().getProcesses(getName());
				result = new ArrayList<TM1Object>();
                for (ResourceEntry resource : resultRes) {
                	result.add(new Process(this, resource));
                }
                break;
			case NAMESPACE:
				// The namespace list is fetched even when the server reports none. In that case
				// the result is an empty list, not null.
				resultRes = getRequestHandler().getNamespaces(getName());
				result = new ArrayList<TM1Object>();
				if(resServer.haveNamespace()) {
	                for (ResourceEntry resource : resultRes) {
	                	Namespace namespace = new Namespace(this, resource);
	                	// Only namespaces whose identifier the server resource accepts are kept.
	                	if(isCompatibleNamespace(namespace)) {
	                		result.add(namespace);
	                	}
	                }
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
		// Stays null for SERVER, ELEMENT or any other type not handled above.
		return result;
	}

	private boolean isCompatibleNamespace(Namespace n) {
		return resServer.isCompatibleNamespace(n.getIdentifier());
	}
	
	@Override
	protected String getFullName() {
		return this.getName();
	}

	/**
	 * Read from the server resource, with no request made here.
	 */
	public Integer getSecurityMode() {
		return resServer.getSecurityMode();
	}
	
}
