/*
 * Handles requests that read cube layout from a TM1 session and push data into cubes, and reports
 * results through the inherited errorCode and errorParam fields. The synchronous calls reset those
 * fields and run one lookup or update. On failure they store the session error, or an
 * unknown-error code with the message. exportTM1Data only queues an Exportor on a fixed thread
 * pool; the Exportor uploads the file as a blob, runs an import process and deletes the blob, so
 * its errors reach the same fields later from a worker thread. endExport waits for queued exports,
 * and cancelExport interrupts them.
 */
package com.obvezo.integration.tm1.peer;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.ConfigurationManager;
import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.session.Server;
import com.obvezo.integration.tm1.session.Session;
import com.obvezo.integration.tm1.session.SessionException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 用于处理导入数据相关请求的Peer类
 * <p>
 * 该Peer类实现了导入数据相关请求的处理
 * 
 */
public class ExportPeer extends Peer {
	private static final String MAX_EXPORT_THREAD = "max_export_thread";
	
	private static final String CREATE_MEASURES_PROCESS = "SPSSCreateNewMeasures";
	private static final String CREATE_MEASURES_PREFIX = "NewElementsFromSPSS_";
	private static final String IMPORT_PROCESS = "ImportFromSPSS";
	private static final String IMPORT_PREFIX = "ImportFromSPSS_";
	
	/**
	 * Pool size, replaced in the constructor by the configured max_export_thread value unless that
	 * value is missing or zero.
	 */
	private Integer maxThread = 200;
	private ExecutorService threadPool;
	
	public ExportPeer() {
		Integer thread = ConfigurationManager.getIntValue(MAX_EXPORT_THREAD);
		if (thread != null && thread != 0) {
			maxThread = thread;
		}
		threadPool = Executors.newFixedThreadPool(maxThread);
	}
	
	/**
	 * 获取度量维度名称
	 * <p>
	 * 
	 * @param serverName
	 *            服务器名称
	 * @param cubeName
	 *            多维数据集名称
	 * @return 成功返回度量维度名称，否则返回null
	 */
	public String getMeasureDimension(String serverName, String cubeName) {
		try {
			TracerManager.traceInfo(this.getClass(), "Get measure dimension start.");
			
			// Cleared first so the fields describe only this call; a failure below leaves them set
			// and the method returns null.
			errorCode = ErrorCode.success;
			errorParam.clear();
			
			return session.getServer(serverName).getCube(cubeName).getMeasureDimension();
			
		} catch (SessionException se) {
			TracerManager.traceError(this.getClass(), se);
			
			errorCode = se.getErrorCode();
			if (se.getParameters() != null) {
				errorParam.addAll(se.getParameters());
			}
			
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			
		} finally {
			TracerManager.traceInfo(this.getClass(), "Get measure dimension end.");
		}
		return null;
	}

	/**
	 * 获取上下文维度
	 * <p>
	 * 
	 * @param serverName
	 *            服务器名称
	 * @param cubeName
	 *            多维数据集名称
	 * @return String[]
	 */
	public String[] getDimensionsInfo(String serverName, String cubeName) {
		try {
			TracerManager.traceInfo(this.getClass(), "Get dimension info start.");
			
			errorCode = ErrorCode.success;
			errorParam.clear();
			// Dimension names of the cube in its stored order, copied into an array sized to the
			// list.
			List<String> list = session.getServer(serverName).getCube(cubeName).getDimensionOrder();
			return list.toArray(new String[list.size()]);
			
		} catch (SessionException se) {
			TracerManager.traceError(this.getClass(), se);
			
			errorCode = se.getErrorCode();
			if (se.getParameters() != null) {
				errorParam.addAll(se.getParameters());
			}
			
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			
		} finally {
			TracerManager.traceInfo(this.getClass(), "Get dimension info end.");
		}
		return null;
	}

	/**
	 * 创建元素
	 * <p>
	 * 
	 * @param serverName
	 *            服务器名称
	 * @param cubeName
	 *            多维数据集名称
	 * @param measureDimension
	 *            度量维度名称
	 * @param elements
	 *            元素列表
	 * @param parents
	 *            元素父列表
	 * @return void
	 */
	public void createElements(String serverName, String cubeName,
			String measureDimension, String[] elements, String[] parents) {
		try {
			TracerManager.traceInfo(this.getClass(), "Create elements start.");
			
			errorCode = ErrorCode.success;
			errorParam.clear();
			
			Server server = session.getServer(serverName);
			String queryMeasureDimension = server.getCube(cubeName)
					.getMeasureDimension();
			// If the caller names a dimension other than the cube's measure dimension, nothing is
			// created and the error code stays success.
			if (!queryMeasureDimension.equals(measureDimension)) {
				return;
			}
			
			List<String> newElems = new ArrayList<String>(), newParents = new ArrayList<String>();
			List<String> oldElems = session.getServer(serverName).getDimension(measureDimension).listElements();
			
			// parents is read at the same index as elements, so it must be at least as long; names
			// already in the dimension are dropped together with their parent.
			for (int ii = 0; ii < elements.length; ii++) {
				if (!oldElems.contains(elements[ii])) {
					newElems.add(elements[ii]);
					newParents.add(parents[ii]);
				}
			}
			
			if (!newElems.isEmpty()) {
				// The prefix plus the hash of the current time names both the temp file prefix and
				// the uploaded blob.
				String blobName = CREATE_MEASURES_PREFIX + new Date().hashCode();
				File file = File.createTempFile(blobName, ".txt");
				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				BufferedWriter bw = new BufferedWriter(fw);
				try {
					for (int ii = 0; ii < newElems.size(); ii++) {
						// One line per new element: the element, then its parent, separated by a
						// comma.
						bw.write(newElems.get(ii) + "," + newParents.get(ii) + "\n");
					}
					// Closed before the upload so the buffered lines reach the file; the close in
					// finally then does nothing, and the local file is removed whether or not the
					// upload succeeded.
					bw.close();
					
					server.addBlob(blobName, file.getAbsolutePath());
				} finally {
					bw.close();
					file.delete();
				}
				// The process gets the dimension name and the blob name with a .blb suffix, so
				// blob NewElementsFromSPSS_123 is passed as NewElementsFromSPSS_123.blb.
				String param = genNewMeasureParameter(measureDimension, blobName);
				server.getProcess(CREATE_MEASURES_PROCESS).exec(param);
						
			} else
				return;
			
		} catch (SessionException se) {
			TracerManager.traceError(this.getClass(), se);
			
			errorCode = se.getErrorCode();
			if (se.getParameters() != null) {
				errorParam.addAll(se.getParameters());
			}
			return;

		} catch (IOException ie) {
			TracerManager.traceError(this.getClass(), ie);

			errorCode = ErrorCode.unknowError;
			errorParam.add(ie.getLocalizedMessage());
			return;

		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			return;

		} finally {
			TracerManager.traceInfo(this.getClass(), "Create elements end.");
		}

	}

	/**
	 * 请求导出TM1数据到指定文件
	 * 
	 * @param serverName
	 *            服务器名称
	 * @param cubeName
	 *            多维数据集名称
	 * @param filePath
	 *            文件路径
	 * @return void
	 */
	public void exportTM1Data(String serverName, String cubeName, String filePath) {
		try {
			TracerManager.traceInfo(this.getClass(), "Export " + filePath + " start.");
			
			// Only queues the work, so the end trace below means the task was submitted, not that
			// it finished. After endExport or cancelExport the pool rejects new tasks, and the
			// rejection is recorded here as an unknown error.
			threadPool.execute(new Exportor(session, serverName, cubeName, filePath));
			
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			
		} finally {
			TracerManager.traceInfo(this.getClass(), "Export " + filePath + " end.");
		}
	}
	
	/**
	 * 异步导出指令流结束后该函数可以实现资源清理
	 * @return void 
	 */	
	public void endExport() {
		try {
			TracerManager.traceInfo(this.getClass(), "Finalize start");
			
			// Stops new submissions, then blocks until every queued and running export has
			// finished; an interrupt ends the wait early and is only traced.
			threadPool.shutdown();
			threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			
		} catch(InterruptedException ie) {
			TracerManager.traceError(this.getClass(), ie);
			
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			
		} finally {
			TracerManager.traceInfo(this.getClass(), "Finalize end");
		}
	}
	
	/**
	 * 取消操作
	 * 
	 * @return void
	 */
	public void cancelExport() {
		try {
			TracerManager.traceDebug(this.getClass(), "Cancel export start.");
			
			// Interrupts running exports and discards queued ones without waiting for the running
			// ones to stop.
			threadPool.shutdownNow();

		}  catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());

		} finally {
			TracerManager.traceDebug(this.getClass(), "Cancel export end.");
		}
	}
	
	private com.obvezo.integration.tm1.session.Process getImportProcess(Server server, String cubeName) 
			throws SessionException {
		com.obvezo.integration.tm1.session.Process process;
		try {
			// A cube-specific process such as ImportFromSPSS_Sales is tried first. If that lookup
			// throws, the shared ImportFromSPSS process is used, and a failure there propagates to
			// the caller.
			process = server.getProcess(IMPORT_PREFIX + cubeName);
		} catch (SessionException se) {
			process = server.getProcess(IMPORT_PROCESS);
		}
		return process;
	}
	
	@SuppressWarnings("unchecked")
	private String genNewMeasureParameter(String dim, String blobName) 
			throws IOException {
		// Builds
		// {"parameters":[{"name":"pDimName","value":dim},{"name":"pInputFile","value":blobName.blb}]}
		// for the create-measures process.
		JSONObject ObjDim = new JSONObject();
		ObjDim.put("name", "pDimName");
		ObjDim.put("value", dim);
		JSONObject obj = new JSONObject();
		obj.put("name", "pInputFile");
		obj.put("value", blobName + ".blb");

		JSONArray jsonArr = new JSONArray();
		jsonArr.add(ObjDim);
		jsonArr.add(obj);
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("parameters", jsonArr);
		
		return jsonObj.serialize();
	}

	@SuppressWarnings("unchecked")
	private String genImportParameter(String cubeName, int dimNum, String fileName) 
			throws IOException {
		JSONObject ObjCube = new JSONObject();
		ObjCube.put("name", "pCubeName");
		ObjCube.put("value", cubeName);
		JSONObject objDimNum = new JSONObject();
		objDimNum.put("name", "pNumDims");
		// Number of cube dimensions, stored as a JSON number rather than as text.
		objDimNum.put("value", dimNum);
		JSONObject obj = new JSONObject();
		obj.put("name", "pInputFile");
		obj.put("value", fileName + ".blb");

		JSONArray jsonArr = new JSONArray();
		jsonArr.add(ObjCube);
		jsonArr.add(objDimNum);
		jsonArr.add(obj);
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("parameters", jsonArr);
		
		return jsonObj.serialize();
	}
	
	/**
	 * class to upload a data file into a TM1 cube and run its import process
	 *
	 */
	private class Exportor implements Runnable {
		
		/**
		 * Captured when the task is queued, so the task keeps this session reference even if the
		 * peer's field changes later.
		 */
		private Session session; 
		private String serverName, cubeName, filePath;
		
		Exportor(Session session, String serverName, String cubeName, 
				String filePath) {
			this.session = session;
			this.serverName = serverName;
			this.cubeName = cubeName;
			this.filePath = filePath;
		}
		
		public void run() {
			// Includes the worker thread id, so exports running at the same time on different
			// threads get different blob names.
			String blobName = IMPORT_PREFIX + Thread.currentThread().getId() + "_" + new Date().hashCode(); 
			
			TracerManager.traceInfo(this.getClass(), "Export data start. Blob = " + blobName + ", File = " + filePath);
			TracerManager.traceDebug(this.getClass(), "Server = " + serverName + ", Cube = " + cubeName);
			
			try {
				// The parameter is built before the upload, so if the cube cannot be read no blob
				// is uploaded.
				String param = genImportParameter(cubeName,
						session.getServer(serverName).getCube(cubeName).getDimensionOrder().size(), blobName);
				session.getServer(serverName).addBlob(blobName, filePath);
				getImportProcess(session.getServer(serverName), cubeName).exec(param);

			} catch (SessionException se) {
				TracerManager.traceError(this.getClass(), se);

				// Written from the worker thread into the peer's shared error fields, which later
				// exports or calls can overwrite.
				errorCode = se.getErrorCode();
				if (se.getParameters() != null) {
					errorParam.addAll(se.getParameters());
				}
			} catch (IOException ie) {
				TracerManager.traceError(this.getClass(), ie);

				errorCode = ErrorCode.unknowError;
				errorParam.add(ie.getLocalizedMessage());
			} catch (Throwable e) {
				TracerManager.traceError(this.getClass(), e);
				
				errorCode = ErrorCode.unknowError;
				errorParam.add(e.getLocalizedMessage());
			} finally {
				try{
					// The blob is removed after success or failure; a failure here is only traced
					// and does not change the error fields.
					session.getServer(serverName).delBlob(blobName);
				} catch (SessionException se) {
					TracerManager.traceError(this.getClass(), se);
				} catch (Throwable e) { 
					TracerManager.traceError(this.getClass(), e);
				}
			}

			TracerManager.traceInfo(this.getClass(), "Export data end");
		}
	}
}
