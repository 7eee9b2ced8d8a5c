/*
 * Static front door for tracing: callers pass their class, and each call goes to a lazily created
 * singleton whose Tracer subclass is chosen from the write_log and log_level settings. The
 * caller's method name is found on the current stack. Tracing writes only when write_log names an
 * existing writable directory and log_level names a level other than NONE; otherwise every call
 * reaches a no-op base Tracer.
 */
package com.obvezo.integration.common;

import java.io.File;
import java.util.Locale;

//Tracer Manager

/**
 * Supported tracer method
 * traceError(className, methodName, error/message) 
 * traceWarning(className, methodName, message) 
 * traceInfo(className, methodName, message) 
 * traceDebug(className, methodName, message) 
 * traceData(className, methodName, message) 
 */
public class TracerManager {
	private final static String TRACE_LOG = "write_log";
	private final static String TRACE_LEVEL = "log_level";
	private static TracerManager manager;

	private Tracer tracer;
	private TraceSwitcher switcher = TraceSwitcher.OFF;
	private TraceLevel level = TraceLevel.ERROR;
	private String logFilePath;

	public static void traceStart(Class<?> cls) {
		traceInfo(cls, "Start");
	}

	public static void traceEnd(Class<?> cls) {
		traceInfo(cls, "End");
	}
	
	public static void traceError(Class<?> cls, Throwable error) {
		getTracerManager().getTracer().traceError(cls.getName(), getMethodName(cls), error);
	}
	
	public static void traceError(Class<?> cls, String line) {
		getTracerManager().getTracer().traceError(cls.getName(), getMethodName(cls), line);
	}
	
	public static void traceWarning(Class<?> cls, String line) {
		getTracerManager().getTracer().traceWarning(cls.getName(), getMethodName(cls), line);
	}

	public static void traceInfo(Class<?> cls, String line) {
		getTracerManager().getTracer().traceInfo(cls.getName(), getMethodName(cls), line);
	}
	
	public static void traceDebug(Class<?> cls, String line) {
		getTracerManager().getTracer().traceDebug(cls.getName(), getMethodName(cls), line);
	}
	
	public static void traceData(Class<?> cls, String line) {
		getTracerManager().getTracer().traceData(cls.getName(), getMethodName(cls), line);
	}
	
	private static String getMethodName(Class<?> cls) {
        // Returns the first matching frame from the top. Example: Foo.load calling
        // traceError(Foo.class, e) gives load. A call from a nested class of Foo matches only if a
        // Foo method sits lower on the stack, and otherwise gives an empty name.
        for ( StackTraceElement item : Thread.currentThread().getStackTrace() ) {
        	if (item.getClassName().equals(cls.getName())) {
        		return item.getMethodName();
        	}
        }
        return "";
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one manager.
	 */
	private static synchronized TracerManager getTracerManager() {
		if (manager == null) {
			manager = new TracerManager("");
		} 
		return manager;
	}
	
	/**
	 * Create a Tracer manager
	 * @param filePath
	 */
	private TracerManager(String filePath) {
		readConfig();
		if (switcher == TraceSwitcher.ON) {
			// Each level picks the class that enables that level and every more severe one.
			// Example: INFO gives InfoTracer, which writes errors, warnings and info but ignores
			// debug and data.
			switch (level) {
				case NONE:
					tracer = new Tracer(logFilePath);
					break;
				case ERROR:
					tracer = new ErrorTracer(logFilePath);
					break;
				case WARN:
					tracer = new WarningTracer(logFilePath);
					break;
				case INFO:
					tracer = new InfoTracer(logFilePath);
					break;
				case DEBUG:
					tracer = new DebugTracer(logFilePath);
					break;
				case DATA:
					tracer = new DataTracer(logFilePath);
					break;
				default:
					tracer = new Tracer(logFilePath);
					break;
			}
		} else {
			tracer = new Tracer(logFilePath);
		}
	}
	
	private Tracer getTracer() {
		if (tracer == null) {
			return new Tracer("");
		} else {
			return tracer;
		}
	}
	
	private void readConfig() {
		logFilePath = ConfigurationManager.getValue(TRACE_LOG);
		if (logFilePath != null) {
			File dir = new File(logFilePath);
			// Tracing turns on only for an existing, writable directory; a missing write_log key
			// leaves it off.
			if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
				switcher = TraceSwitcher.ON;
			}
		}
		
		if (ConfigurationManager.getValue(TRACE_LEVEL) != null) {
			try {
				// The setting is upper-cased before matching the enum names, so debug becomes
				// DEBUG. An unknown or missing value becomes NONE, replacing the ERROR default.
				level = TraceLevel.valueOf(ConfigurationManager.getValue(TRACE_LEVEL).toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				level = TraceLevel.NONE;
			}
		} else {
			level = TraceLevel.NONE;
		}
	}

	enum TraceSwitcher {
		ON, OFF
	}
	
	enum TraceLevel {
		NONE("NONE"),
		ERROR("ERROR"),
		WARN("WARN"),
		INFO("INFO"),
		DEBUG("DEBUG"),
		DATA("DATA");

		private TraceLevel(String level) {
		}
	}
}
