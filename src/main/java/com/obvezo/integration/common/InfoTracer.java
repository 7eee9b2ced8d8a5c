/*
 * Adds INFO entries on top of warning tracing; debug and data calls remain no-ops.
 */
package com.obvezo.integration.common;

class InfoTracer extends WarningTracer {

	InfoTracer(String logFilePath) {
		super(logFilePath);
	}

	public void traceInfo(String className, String methodName, String line) {
		writeLog(className, methodName, line, TracerManager.TraceLevel.INFO);
	}

}
