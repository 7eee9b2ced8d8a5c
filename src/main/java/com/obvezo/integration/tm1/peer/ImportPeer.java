/*
 * Turns a cube view into a stream of string records. importTM1Data looks up the server, cube, view
 * and an export process, and creates empty blobs on the server. It then runs the process with JSON
 * parameters that name the blob base, and starts a DataParser thread that fills dataBuffer.
 * Callers take records with getNextRecord until it returns null. They then call endImport, which
 * waits for the parser threads and deletes the blobs, or cancelImport, which interrupts the
 * threads and deletes the blobs. The public import methods record failures in the inherited
 * errorCode and errorParam instead of throwing. server, view and blobNames are set by
 * importTM1Data and read by the later calls, so it must run first.
 */
package com.obvezo.integration.tm1.peer;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.data.DataParser;
import com.obvezo.integration.tm1.data.SPSSData;
import com.obvezo.integration.tm1.session.Cube;
import com.obvezo.integration.tm1.session.Process;
import com.obvezo.integration.tm1.session.Server;
import com.obvezo.integration.tm1.session.SessionException;
import com.obvezo.integration.tm1.session.Subset;
import com.obvezo.integration.tm1.session.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ImportPeer extends Peer { 
	/**
	 * EXPORT_PROCESS is the generic process used when no cube-specific one exists; EXPORT_PREFIX
	 * starts both the cube-specific process names and the blob base names.
	 */
	private static final String EXPORT_PROCESS = "ExportToSPSS";
	private static final String EXPORT_PREFIX = "ExportToSPSS_";
	
	/**
	 * Unbounded queue shared with the parser threads: they put records and getNextRecord takes
	 * them, blocking while it is empty. A record whose first item is SPSSData.END_DATA_SEPARATOR
	 * ends the data.
	 */
	private BlockingQueue<List<String>> dataBuffer = new LinkedBlockingQueue<List<String>>();
	/**
	 * Blobs of the current import; replaced by each importTM1Data and deleted by endImport or
	 * cancelImport.
	 */
	private List<String> blobNames = new ArrayList<String>();
	/**
	 * Entries pile up across imports; the join and interrupt loops skip threads that are no longer
	 * alive.
	 */
	private List<Thread> dataParserThreads = new ArrayList<Thread>();

	/**
	 * Set by importTM1Data; server is reused by endImport and cancelImport for blob deletion, and
	 * view is read by getSelectedElements.
	 */
	private Server server;
	private Cube cube;
	private View view;
	private Process process;
	
	/**
	 * Resets the error state, then runs the steps in a fixed order: resolve objects, add blobs,
	 * run the process, start the parser. A failure at any step stops the import with no parser
	 * started, and blobs already added stay until endImport or cancelImport deletes them.
	 */
	public void importTM1Data(String serverName, String cubeName, String viewName) {
		try {
			TracerManager.traceInfo(this.getClass(), "Import start.");
			errorCode = ErrorCode.success;
			errorParam.clear();
			blobNames = new ArrayList<String>();
			
			// Get data of view
			TracerManager.traceInfo(this.getClass(), "Prepare start.");
			server = session.getServer(serverName);
			cube = server.getCube(cubeName);
			view = cube.getView(viewName);
			
			process = getExportProcess(server, cubeName);

			// Positions in this list are the field indexes stored in each DimInfo.
			List<String> dimOrder = server.getCube(cubeName).getDimensionOrder();
			TracerManager.traceInfo(this.getClass(), "Dimension order : " + dimOrder.toString());
			
			DimInfo measureInfo = getMeasureInfo(dimOrder);
			List<DimInfo> contextInfo = getContextInfo(dimOrder);
			TracerManager.traceInfo(this.getClass(), "Prepare end.");
			
			TracerManager.traceInfo(this.getClass(), "Add empty blob start.");
			// Date.hashCode can be negative, giving a name such as ExportToSPSS_-12345.
			String baseFileName = EXPORT_PREFIX + new Date().hashCode();
			// With more than two non-measure dimensions, one blob is made per selected element of
			// the first one, suffixed with that element's index: elements with indexes 4, 7 and 9
			// give base_4, base_7 and base_9. If that dimension has no subset in the view, no blob
			// names are added at all.
			if (contextInfo.size() > 2) {
				// One blob for each element of the first context dimension
				DimInfo firstDimInfo = contextInfo.get(0);
				for (int i = 0; i < firstDimInfo.size(); i++) {
					blobNames.add(baseFileName + "_" + firstDimInfo.getElementAt(i).getIndex());
				}
			} else {
				blobNames.add(baseFileName);
			}
			server.addBlobs(blobNames, null);
			TracerManager.traceInfo(this.getClass(), "Add empty blob end.");
			
			TracerManager.traceInfo(this.getClass(), "Execute process start.");
			// Passes the total dimension count (measure included), the measure's position in
			// dimOrder and the base name, so the process writes to the blobs named above.
			String jParam = genExportParameter(cubeName, viewName, dimOrder.size(), measureInfo.getFieldIndex(), baseFileName);
			process.exec(jParam);
			TracerManager.traceInfo(this.getClass(), "Execute process end.");
			
			// Started only after exec returns; running on its own thread lets the caller drain
			// records through getNextRecord while parsing continues.
			Thread dataParserThread = new Thread(new DataParser(this, blobNames, dataBuffer, contextInfo, measureInfo, server));
			dataParserThread.start();
			dataParserThreads.add(dataParserThread);
		} catch (SessionException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = e.getErrorCode();
			if (e.getParameters() != null) {
				errorParam.addAll(e.getParameters());
			}
			return;
		} catch (IOException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.systemException;
			errorParam.add(e.getLocalizedMessage());
			return;
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			return;
		} finally {
			TracerManager.traceInfo(this.getClass(), "Import end.");
		}
	}
	
	/**
	 * Returns null both at end of data and on any failure, including interruption or an empty
	 * message; the caller tells them apart with getErrorCode. The error state is not reset on
	 * entry.
	 */
	public String[] getNextRecord() {
		try {
			TracerManager.traceData(this.getClass(), "Get record start.");
			
			List<String> message = dataBuffer.take();

			// The parser signals the end of data with this sentinel record
			if (message.get(0) == SPSSData.END_DATA_SEPARATOR) {
				TracerManager.traceInfo(this.getClass(), "No more records.");
				return null;
			}
			
			String[] record = message.toArray(new String[message.size()]);
			TracerManager.traceData(this.getClass(), message.toString());
			return record;
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			return null;
		} finally {
			TracerManager.traceData(this.getClass(), "Get record end.");
		}
	}
	
	/**
	 * Joins every recorded parser thread before deleting blobs, so this blocks until parsing
	 * finishes. An interrupted join is only traced, and the loop goes on to the next thread.
	 */
	public void endImport() {
		try {
			TracerManager.traceInfo(this.getClass(), "End import start.");
			
			errorCode = ErrorCode.success;
			errorParam.clear();

			for (Thread t : dataParserThreads) {
				if (t != null && t.isAlive()) {
					try {
						t.join();
					} catch (InterruptedException e) {
						TracerManager.traceError(this.getClass(), e);
					}
				}
			}			
			
			// server is still null when importTM1Data failed before resolving it; then nothing is
			// deleted.
			if (server != null && blobNames != null) {
				server.delBlobs(blobNames);
			}
		} catch (SessionException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = e.getErrorCode();
			if (e.getParameters() != null) {
				errorParam.addAll(e.getParameters());
			}
			return;
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			return;
		} finally {
			TracerManager.traceInfo(this.getClass(), "End import end.");
		}
	}
	
	/**
	 * Interrupts live parser threads without waiting for them to stop, then deletes the blobs.
	 */
	public void cancelImport() {
		try {
			TracerManager.traceDebug(this.getClass(), "Cancel import start.");
			
			errorCode = ErrorCode.success;
			errorParam.clear();

			// Stop data parser threads
			for (Thread t : dataParserThreads) {
				if (t != null && t.isAlive()) {
					t.interrupt();
				}
			}
						
			if (server != null && blobNames != null) {
				server.delBlobs(blobNames);
			}
		} catch (SessionException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = e.getErrorCode();
			if (e.getParameters() != null) {
				errorParam.addAll(e.getParameters());
			}
			return;
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			return;
		} finally {
			TracerManager.traceDebug(this.getClass(), "Cancel import end.");
		}
	}
	
	/**
	 * Builds {"parameters":[...]} with five name/value objects in a fixed order: pCubeName,
	 * pViewName, pNumDims, pMeasure, pOutFileBase. For example, cube Sales with 4 dimensions and
	 * the measure at position 3 gives pNumDims 4 and pMeasure 3.
	 */
	private String genExportParameter(String cubeName, String viewName, int numDims, int measure, String baseFileName) throws SessionException, IOException {
		JSONObject cubeNameParam = new JSONObject();
		cubeNameParam.put("name", "pCubeName");
		cubeNameParam.put("value", cubeName);

		JSONObject viewNameParam = new JSONObject();
		viewNameParam.put("name", "pViewName");
		viewNameParam.put("value", viewName);

		JSONObject numDimsParam = new JSONObject();
		numDimsParam.put("name", "pNumDims");
		numDimsParam.put("value", numDims);

		JSONObject measureParam = new JSONObject();
		measureParam.put("name", "pMeasure");
		measureParam.put("value", measure);

		JSONObject outFileBaseParam = new JSONObject();
		outFileBaseParam.put("name", "pOutFileBase");
		outFileBaseParam.put("value", baseFileName);

		JSONArray paramArray = new JSONArray();
		paramArray.add(cubeNameParam);
		paramArray.add(viewNameParam);
		paramArray.add(numDimsParam);
		paramArray.add(measureParam);
		paramArray.add(outFileBaseParam);

		JSONObject jParam = new JSONObject();
		jParam.put("parameters", paramArray);

		return jParam.serialize();
	}
	
	/**
	 * Returns the view subset's elements in listing order. Each element carries the subset's index
	 * for it and its listing position as order. If the view has no subset for dimName, an empty
	 * list is returned.
	 */
	private List<DimElement> getSelectedElements(String dimName) throws SessionException {
		List<DimElement> elements = new ArrayList<DimElement>();
		
		Subset subset = view.getSubset(dimName);
		if (subset != null) {
			List<String> selectedElements = subset.listElements();
			for (int order = 0; order < selectedElements.size(); order++) {
				Integer index = subset.getElement(selectedElements.get(order)).getIndex();
				DimElement element = new DimElement(dimName, selectedElements.get(order), index, order);
				elements.add(element);
			}
		} else {
			elements = new ArrayList<DimElement>();
		}
		
		return elements;
	}
	
	private DimInfo getMeasureInfo(List<String> dimOrder) throws SessionException {
		String measureDim = cube.getMeasureDimension();
		// indexOf yields -1 if the measure dimension is not in dimOrder.
		Integer order = dimOrder.indexOf(measureDim);
		List<DimElement> elements = getSelectedElements(measureDim);
		
		return new DimInfo(measureDim, order, elements);
	}
		 
	/**
	 * Keeps each non-measure dimension's position from the full order, so the indexes skip the
	 * measure. With order [Year, Region, Measures, Product] and measure Measures, the field
	 * indexes are 0, 1 and 3.
	 */
	private List<DimInfo> getContextInfo(List<String> dimOrder) throws SessionException {
		List<DimInfo> dimInfoList = new ArrayList<DimInfo>();
		
		String measureDim = cube.getMeasureDimension();
		for (String dim : dimOrder) {
			if (dim.equals(measureDim)) {
				continue;
			}
			Integer order = dimOrder.indexOf(dim);
			List<DimElement> elements = getSelectedElements(dim);
			dimInfoList.add(new DimInfo(dim, order, elements));
		}
		
		return dimInfoList;
	}
	
	/**
	 * Tries EXPORT_PREFIX plus the cube name, e.g. ExportToSPSS_Sales. Any SessionException from
	 * that lookup falls back to the generic process, and a failure of that lookup propagates.
	 */
	private Process getExportProcess(Server server, String cubeName) throws SessionException {
		Process exportProcess = null;
		
		try {
			// Try to get cube-specific process
			exportProcess = server.getProcess(EXPORT_PREFIX + cubeName);
		} catch (SessionException e) {
			// Cube-specific export process does not exist, return generic process
			exportProcess = server.getProcess(EXPORT_PROCESS);
		}
		
		return exportProcess;
	}
		
	/**
	 * One dimension's name, its field position in cube order and its selected elements, plus a
	 * name-to-list-position map for lookups by name.
	 */
	public class DimInfo {
		String name;
		Integer fieldIndex;
		List<DimElement> elements;
		Map<String, Integer> nameIndexMap;
		
		DimInfo(String name, Integer fieldIndex, List<DimElement> elements) {
			this.name = name;
			this.fieldIndex = fieldIndex;
			this.elements = elements;
			
			// If two elements share a name, the later list position wins.
			this.nameIndexMap = new HashMap<String, Integer>();
			for (int i = 0; i < elements.size(); i++) {
				nameIndexMap.put(elements.get(i).getElementName(), i);
			}
		}
		
		public String getDimName() {
			return name;
		}
		
		public Integer getFieldIndex() {
			return fieldIndex;
		}
		
		/**
		 * Returns null for a name that is not among the selected elements.
		 */
		public DimElement getElement(String elementName) {
			if (nameIndexMap.containsKey(elementName)) {				
				return elements.get(nameIndexMap.get(elementName));
			}
			return null;
		}
		
		/**
		 * index is the position in the selected list, not the element's server index.
		 */
		public DimElement getElementAt(int index) {
			return elements.get(index);
		}
		
		public int size() {
			return elements.size();
		}
	}
	
	/**
	 * index comes from the subset element; order is the position in the subset listing.
	 */
	public class DimElement {		
		private String dimName;
		private String elementName;
		private Integer index;
		private Integer order;
		
		public DimElement(String dimName, String name, Integer index, Integer order) {
			this.dimName = dimName;
			this.elementName = name;
			this.index = index;
			this.order = order;
		}
		
		public String getElementName() {
			return elementName;
		}
		
		public Integer getOrder() {
			return order;
		}
		
		public Integer getIndex() {
			return index;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || !(obj instanceof DimElement)) {
				return false;
			}
			DimElement element = (DimElement) obj;
			return element.dimName.equals(this.dimName) && element.elementName.equals(this.elementName);
		}
	}
}
