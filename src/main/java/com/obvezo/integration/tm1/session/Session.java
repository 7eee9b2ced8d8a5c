package com.obvezo.integration.tm1.session;

import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;

import java.util.ArrayList;
import java.util.List;

/**
 * The class wraps the session related content of resources in TM1.
 * 
 */
public class Session extends TM1Object {

	/**
	 * Creates the root session object.
	 * @param hostURL URL of the TM1 REST service.
	 */
	public Session(String hostURL) {
		// Root object: it has no parent, only the service URL.
		super(hostURL);
	}

	/**
	 * Returns session version.
	 * @return The version of the TM1 server.
	 * @throws SessionException The exception is thrown in case of access or other error.
	 */
	public String getVersion() throws SessionException {
		try {
			return getRequestHandler().getTM1Version();
		}
		catch (ResourceException e) {
			TracerManager.traceError(this.getClass(), e);
			ErrorCode error;
			// Connection failures and not-found are mapped to the pmsystem codes. Every other code
			// passes through unchanged.
			switch (e.getErrorCode()) {
			case connectException:
				error = ErrorCode.pmsystemException;
				break;
			case notFound: 
				error = ErrorCode.pmsystemNotFound;
				break;
			default:
				error = e.getErrorCode();
			}
			// Unlike the other wrappers, only the error code is kept. The cause and the name
			// arguments are dropped.
			throw new SessionException(error);
		}
	}

	/**
	 * Returns list of names of servers.
	 * @return List of server names.
	 * @throws SessionException The exception is thrown in case of access or other error.
	 */
	public List<String> listServers() throws SessionException {
		return getChildrenName(Type.SERVER);
	}
	
	/**
	 * Returns server instance.
	 * @param serverName Name of server instance.
	 * @return The server instance.
	 * @throws SessionException The exception is thrown in case of access or other error.
	 */
	public Server getServer(String serverName) throws SessionException {
		return (Server) getChild(Type.SERVER, serverName);
	}

	@Override
	protected List<TM1Object> queryChildren(Type _type) throws SessionException {
		// Only SERVER children exist here. Any other type returns null.
		List<TM1Object> result = null;
		try {
			List<ResourceEntry> resultRes;
			switch (_type) {
			case SERVER:
				resultRes = getRequestHandler().getServers();
				result = new ArrayList<TM1Object>();
                for (ResourceEntry resource : resultRes) {
                	result.add(new Server(this, resource));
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
	
}
