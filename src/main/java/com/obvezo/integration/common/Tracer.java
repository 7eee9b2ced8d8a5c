/*
 * Base of a tracer chain in which each subclass enables one more level by overriding a no-op
 * method, while all file writing lives here. createLogFile picks the log file once. Each writeLog
 * call then appends one formatted line by reopening that file. A plain Tracer never creates a file
 * and writes nothing, because all its trace methods are empty.
 */
package com.obvezo.integration.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

//Basic Tracer class - ignore all logs
public class Tracer {
	private File logFile;
	private String logFilePath;

	Tracer(String logFilePath) {
		this.logFilePath = logFilePath;
	}

	public void traceError(String className, String methodName, Throwable error) {
	}

	public void traceError(String className, String methodName, String line) {
	}

	public void traceWarning(String className, String methodName, String line) {
	}

	public void traceInfo(String className, String methodName, String line) {
	}

	public void traceDebug(String className, String methodName, String line) {
	}

	public void traceDebug(String className, String methodName, String line, String[] array) {
	}

	public void traceData(String className, String methodName, String line) {
	}

	public void traceData(String className, String methodName, String[] values) {
	}

	
	protected void createLogFile() {
		// A per-second timestamp names the file, so tracers created in different seconds get
		// separate logs.
		String timeStamp =  new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
		String fileName = "tm1_trace_" + timeStamp + ".log";
		logFile = new File(logFilePath + File.separator + fileName);
	}

	protected synchronized void writeLog(String className, String methodName, 
			String line, TracerManager.TraceLevel level) {
		try {
			
			// Gives lines like [ERROR][12][10:15:30.250], a tab, com.x.Foo.load, a tab, then the
			// message; the number is the logging thread's id.
			String time =  new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
			String msg = "["+level.name()+"]";
			msg = msg + "["+Thread.currentThread().getId()+"]";
			msg = msg + "[" + time + "]" + "\t";
			msg = msg + className+"."+methodName+"\t"+line+"\n";

			// Append mode keeps earlier entries, and the method lock stops lines from different
			// threads on the same tracer from interleaving.
			BufferedWriter writer = new BufferedWriter(new 
					OutputStreamWriter(new FileOutputStream(logFile,true), "UTF8"));
			writer.write(msg);
			writer.flush();
			writer.close();

		} catch (IOException e) {
		}
	}

	private void writeException(Throwable err) {
		if (err != null) {
			try {
				BufferedWriter writer = new BufferedWriter(new 
						OutputStreamWriter(new FileOutputStream(logFile,true), "UTF8"));

				Throwable error = err;
				// Walks the cause chain and writes one Caused by line per cause, stopping at a
				// null cause or one that points to itself.
				while (error.getCause() != null && error.getCause() != error ) {
					writer.write("Caused by : ");
					writer.write(error.getCause().getClass().getName());
					writer.write(":");
					writer.write(String.valueOf(error.getCause().getMessage()));
					writer.write("\n");
					error = error.getCause();
				}
				// Writes only the outermost throwable's stack frames, not those of its causes.
				for ( StackTraceElement elem : err.getStackTrace() ) {
					writer.write(elem.getClassName() + ".");
					writer.write(elem.getMethodName() + " at ");
					writer.write(elem.getFileName() + ":");
					writer.write(Integer.toString(elem.getLineNumber()));
					writer.write("\n");
				}
				writer.flush();
				writer.close();
			} catch (IOException e) {
			}
		}
	}

	protected synchronized void writeLog(String className, String methodName, 
			Throwable error, TracerManager.TraceLevel level) {
		// The header comes first, then causes and frames. The lock is reentrant, so the whole
		// block is written under it.
		writeLog(className, methodName, error.getClass().getName() + " : " + error.getMessage(), level); 
		writeException(error);		
	}
}
