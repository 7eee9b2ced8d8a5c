/*
 * Wraps a process resource so it can be run. exec hands the parameter string to the resource and
 * turns a ResourceException into a SessionException. A process has no children.
 */
package com.obvezo.integration.tm1.session;

import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;

import java.util.ArrayList;
import java.util.List;

public class Process extends TM1Object{

	private com.obvezo.integration.tm1.resources.tm1.server.Process resProcess;
	
	public Process(TM1Object parent, ResourceEntry resource) {
		super(parent, resource, Type.PROCESS);
		// Cast once at construction, so a non-process entry fails here rather than in exec.
		resProcess = (com.obvezo.integration.tm1.resources.tm1.server.Process)resource;
	}
	
	public void exec(String _parameters) throws SessionException {
		try {
			resProcess.exec(_parameters);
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
		// Returns null for every type.
		return null;
	}


}
