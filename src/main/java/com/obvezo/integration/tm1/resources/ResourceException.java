/*
 * Checked exception that carries an ErrorCode and, when built with a cause, reports the cause's
 * localized message instead of its own.
 */
package com.obvezo.integration.tm1.resources;

import com.obvezo.integration.common.ErrorCode;

public class ResourceException extends Exception {
	private ErrorCode errCode = null;
	public ResourceException(ErrorCode errCode){
		super();
		this.errCode = errCode;
	}
	public ResourceException(ErrorCode errCode, Exception e){
		super(e);
		this.errCode = errCode;
	}
	/**
	 * @return the errCode
	 */
	public ErrorCode getErrorCode() {
		return errCode;
	}	
	
	@Override
	public String getLocalizedMessage() {
		// Any non-null cause makes the root differ from this, and the message then comes from the
		// direct cause, not the deepest one.
		if(getRootCause(this) != this){
			return getCause().getLocalizedMessage();
		}
		else{
			return super.getLocalizedMessage();
		}
	}

	private Throwable getRootCause(Throwable e){
		// Stops at a throwable with no cause, or one that names itself as its cause.
		if(e.getCause() != null && (e.getCause() != e)){
			return getRootCause(e.getCause());
		}
		else{
			return e;
		}
	}
}
