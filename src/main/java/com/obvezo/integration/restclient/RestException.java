/*
 * Checked exception that pairs an ErrorCode with either a wrapped cause or a message; getErrorCode
 * returns the code given to the constructor.
 */
package com.obvezo.integration.restclient;

import com.obvezo.integration.common.ErrorCode;

public class RestException extends Exception {
	private ErrorCode errCode = null;
	public RestException(ErrorCode errCode, Exception e){
		super(e);
		this.errCode = errCode;
	}
	public RestException(ErrorCode errCode, String message){
		super(message);
		this.errCode = errCode;
	}
	/**
	 * @return the errCode
	 */
	public ErrorCode getErrorCode() {
		return errCode;
	}
}
