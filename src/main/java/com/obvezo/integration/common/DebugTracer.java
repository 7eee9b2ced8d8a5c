/*
 * Adds debug-level tracing to the info tracer, including one DEBUG line per array element.
 */
package com.obvezo.integration.common;

class DebugTracer extends InfoTracer {

	DebugTracer(String logFilePath) {
		super(logFilePath);
	}

	public void traceDebug(String className, String methodName, String message) {
		writeLog(className, methodName, message, TracerManager.TraceLevel.DEBUG);
	}

	public void traceDebug(String className, String methodName, String message, String[] array) {
		// A null or empty array gives one line such as names is empty; otherwise {x,y} gives
		// names[0] = x and names[1] = y.
		if (array == null || array.length == 0) {
			writeLog(className, methodName, message + " is empty", TracerManager.TraceLevel.DEBUG);
			return;
		}

		for (int i = 0; i < array.length; i++) {
			writeLog(className, methodName, message + "[" + i + "] = " + array[i], TracerManager.TraceLevel.DEBUG);
		}
	}
}
