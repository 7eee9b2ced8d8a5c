/*
 * Base for the peers. It holds the session opened by connect and the error state of the last
 * operation, which the public methods set instead of throwing. Callers read getErrorCode and
 * getErrorParameters after each call. login and getImportDataModel need a prior connect, otherwise
 * they report notConnected.
 */
package com.obvezo.integration.tm1.peer;

import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.data.DataModel;
import com.obvezo.integration.tm1.session.Cube;
import com.obvezo.integration.tm1.session.Server;
import com.obvezo.integration.tm1.session.Session;
import com.obvezo.integration.tm1.session.SessionException;

import java.util.List;
import java.util.Vector;

public abstract class Peer {
	protected Session session;
	protected ErrorCode errorCode;
	/**
	 * A Vector, so its methods are synchronized. Operations and reportError append to it; most
	 * operations and getErrorParameters clear it.
	 */
	protected List<String> errorParam = new Vector<String>();
	
	public Peer() {
		this.errorCode = ErrorCode.success;
	}
	
	/*
	 *  open a session to the host
	 *  
	 *  hostURL  the URL that the Session connects to
	 *  
	 *  return the version reported by the session
	 */
	public String connect(String hostURL) {
		String version = "";
		try {
			TracerManager.traceInfo(this.getClass(), "Connect Start.");

			TracerManager.traceDebug(this.getClass(), "Host URL = " + hostURL);
			
			errorCode = ErrorCode.success;
			errorParam.clear();

			// The field is assigned only after getVersion succeeds, so a failed connect keeps any
			// previous session.
			Session session = new Session(hostURL);
			version = session.getVersion();
			this.session = session;
		} catch (SessionException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = e.getErrorCode();
			if (e.getParameters() != null) {
				errorParam.addAll(e.getParameters());
			}
			return version;
		} catch (IllegalStateException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.illegalURL;
			errorParam.add(e.getLocalizedMessage());
			return version;
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			return version;
		} finally {
			TracerManager.traceInfo(this.getClass(), "Connect End.");
		}
		return version;
	}
	
	/*
	 *  login to the server in the namespace
	 *  
	 *  serverName    the name of server to login
	 *  namespaceName the name of namespace to login
	 *  user		  the username
	 *  password	  the password of the username
	 */
	public void login(String serverName, String namespaceName, String user, String password) {
		try {
			TracerManager.traceInfo(getClass(), "Login Start.");
			
			TracerManager.traceDebug(getClass(), "Server = " + serverName);
			TracerManager.traceDebug(getClass(), "Namespace = " + namespaceName);
			TracerManager.traceDebug(getClass(), "User = " + user);
			
			// With no session the error state is not cleared, so parameters from an earlier call
			// remain.
			if (session == null) {
				errorCode = ErrorCode.notConnected;
			} else {
				errorCode = ErrorCode.success;
				errorParam.clear();
				Server server = session.getServer(serverName);
				TracerManager.traceDebug(getClass(), "Login start.");
				server.login(namespaceName, user, password);
				TracerManager.traceDebug(getClass(), "Login end.");
			}
		} catch (SessionException e) {
			TracerManager.traceError(getClass(), e);
			errorCode = e.getErrorCode();
			if (e.getParameters() != null) {
				errorParam.addAll(e.getParameters());
			}
			return;
		} catch (Throwable e) {
			TracerManager.traceError(getClass(), e);
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			return;
		} finally {
			TracerManager.traceInfo(getClass(), "Login End.");
		}
	}
	
	/**
	 * Lets objects holding this peer record a session failure; parameters are appended without
	 * clearing earlier ones.
	 */
	public void reportError(SessionException e) {
		this.errorCode = e.getErrorCode();
		if (e.getParameters() != null) {
			errorParam.addAll(e.getParameters());
		}
	}
	
	/**
	 * Replaces the code but appends the parameter to any already recorded.
	 */
	public void reportError(ErrorCode errorCode, String errorParam) {
		this.errorCode = errorCode;
		this.errorParam.add(errorParam);
	}
	
	/*
	 *  get the error code of last operation
	 */
	public int getErrorCode() {
		return this.errorCode.getValue();
	}
	
	/*
	 *  get the parameters of error code
	 */
	public String[] getErrorParameters() {
		// Reading clears the list, so a second call returns an empty array until a new error is
		// recorded.
		if (errorParam != null) {
			String[] params = errorParam.toArray(new String[0]);
			errorParam.clear();
			return params;
		}
		return null;
	}
	
	/**
	 * Returns the data model's string form, or "" when not connected or on SessionException. Only
	 * SessionException is caught here; other exceptions propagate to the caller.
	 */
	public String getImportDataModel(String serverName, String cubeName, String viewName) {
		String dataModel = "";
		try {
			this.errorCode = ErrorCode.success;
			this.errorParam.clear();
			if (session == null) {
				errorCode = ErrorCode.notConnected;
				return "";
			}
			Cube cube = session.getServer(serverName).getCube(cubeName);
			DataModel model = DataModel.createDataModel(this, cube, cube.getView(viewName));
			dataModel = model.toString();
			TracerManager.traceData(this.getClass(), "Data model is : " + dataModel);
		} catch (SessionException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = e.getErrorCode();
			if (e.getParameters() != null) {
				errorParam.addAll(e.getParameters());
			}
			return "";
		}
		return dataModel;
	}
}
