/*
 * Checked exception carrying an ErrorCode and, optionally, a list of string parameters and a
 * wrapped cause. The constructor without parameters leaves them null, so callers reading
 * getParameters must handle null.
 */
package com.obvezo.integration.tm1.session;

import com.obvezo.integration.common.ErrorCode;

import java.util.List;

public class SessionException extends Exception {
	private ErrorCode errCode = null;
	private List<String> parameters = null;
	public SessionException(ErrorCode errCode){
		super();
		this.errCode = errCode;
	}
	public SessionException(ErrorCode errCode, List<String> parameters){
		super();
		this.errCode = errCode;
		// The list is kept as given, not copied, so later changes by the caller show through
		// getParameters.
		this.parameters = parameters;
	}
	public SessionException(ErrorCode errCode, Exception e, List<String> parameters){
		super(e);
		this.errCode = errCode;
		this.parameters = parameters;
	}
	/**
	 * @return the errCode
	 */
	public ErrorCode getErrorCode() {
		return errCode;
	}
	/**
	 * @return the parameters of the error, names of the objects concerned first
	 */
	public List<String> getParameters() {
		return parameters;
	}
}
