/*
 * Adds data-level tracing on top of debug tracing, writing DATA entries.
 */
package com.obvezo.integration.common;

class DataTracer extends DebugTracer {

	DataTracer(String logFilePath) {
		super(logFilePath);
	}
	
	public void traceData(String className, String methodName, String message) {
		writeLog(className, methodName, message, TracerManager.TraceLevel.DATA);
	}

	public void traceData(String className, String methodName, String[] message) {
		String msg = "";
		// Each item is followed by a tab, so {a,b} becomes a, tab, b, tab, with a trailing tab.
		for (String item : message) {
			msg = msg + item + "\t";
		}
		writeLog(className, methodName, msg, TracerManager.TraceLevel.DATA);
	}

}
