/*
 * Adds WARN entries on top of error tracing; info, debug and data calls stay no-ops.
 */
package com.obvezo.integration.common;

class WarningTracer extends ErrorTracer {

	WarningTracer(String logFilePath) {
		super(logFilePath);
	}

	public void traceWarning(String className, String methodName, String line) {
		writeLog(className, methodName, line, TracerManager.TraceLevel.WARN);
	}
}
