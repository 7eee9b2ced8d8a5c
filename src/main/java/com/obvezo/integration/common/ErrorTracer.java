/*
 * Lowest enabled tracing level: it fixes the log file name and writes ERROR entries, while warning
 * and lower methods stay the no-op versions from Tracer.
 */
package com.obvezo.integration.common;

class ErrorTracer extends Tracer {

	ErrorTracer(String logFilePath) {
		super(logFilePath);
		// Every subclass passes through this constructor, so every enabled level gets a log file.
		this.createLogFile();
	}
	
	/* (non-Javadoc)
	 * @see com.obvezo.integration.common.Tracer#traceError(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	public void traceError(String className, String methodName, Throwable error) {
		writeLog(className, methodName, error, TracerManager.TraceLevel.ERROR);
	}

	public void traceError(String className, String methodName, String line) {
		writeLog(className, methodName, line, TracerManager.TraceLevel.ERROR);
	}
}
