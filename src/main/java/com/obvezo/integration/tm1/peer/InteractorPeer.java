/*
 * Answers browse queries on the connected session, each returned as a serialized JSON string:
 * servers with namespaces, cubes with views, a cube's dimensions, a dimension's elements, and a
 * view's title, column and row dimensions. Each object's fields come from its own toJSONObject,
 * and this class adds the nested arrays and keys. Every method needs connect first; with no
 * session it sets notConnected and returns "". Failures set errorCode and errorParam instead of
 * throwing, with IOException mapped to resourcePropertyException. Because serialize is the last
 * step, any exception drops the partial result and the method returns "".
 */
package com.obvezo.integration.tm1.peer;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.session.Cube;
import com.obvezo.integration.tm1.session.Dimension;
import com.obvezo.integration.tm1.session.SessionException;
import com.obvezo.integration.tm1.session.View;

import java.io.IOException;
import java.util.List;

public class InteractorPeer extends Peer {
	/**
	 * Keys of the JSON output; ORDER holds a dimension's position in the cube's dimension order.
	 */
	private static final String SERVERS = "servers";
	private static final String NAMESPACES = "namespaces";
	private static final String CUBES = "cubes";
	private static final String VIEWS = "views";
	private static final String DIMENSIONS = "dimensions";
	private static final String TITLE = "title";
	private static final String COLUMN = "column";
	private static final String ROW = "row";
	private static final String ELEMENTS = "elements";
	private static final String ORDER = "order";
	
	/**
	 * Output shape is {"servers":[{...server fields, "namespaces":[...]}]}, with one namespace
	 * object per name from listNamespaces.
	 */
	public String listServers() {
		String servers = "";
		try {
			TracerManager.traceInfo(this.getClass(), "List servers start.");

			errorCode = ErrorCode.success;
			errorParam.clear();
			
			// Checked after the reset, so notConnected replaces any earlier code and errorParam
			// stays empty.
			if (session == null) {
				errorCode = ErrorCode.notConnected;
			} else {
				JSONObject jServers = new JSONObject();
				JSONArray jServerArray = new JSONArray();
				// Each nested step looks the server up again through the session rather than
				// reusing a local.
				for (String server : session.listServers()) {
					JSONObject jServer = session.getServer(server).toJSONObject();
					JSONArray jNamespaceArray = new JSONArray();
					for (String namespace : session.getServer(server).listNamespaces()) {
						JSONObject jNamespace = session.getServer(server).getNamespace(namespace).toJSONObject();
						jNamespaceArray.add(jNamespace);
					}
					jServer.put(NAMESPACES, jNamespaceArray);
					jServerArray.add(jServer);
				}
				jServers.put(SERVERS, jServerArray);
				servers = jServers.serialize();
			}
		} catch (SessionException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = e.getErrorCode();
			if (e.getParameters() != null) {
				errorParam.addAll(e.getParameters());
			}
			return servers;
		} catch (IOException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.resourcePropertyException;
			errorParam.add(e.getLocalizedMessage());
			return servers;
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			return servers;
		} finally {
			TracerManager.traceInfo(this.getClass(), "List servers end.");
		}
		// Reached after success or in the notConnected case, where servers is still "".
		return servers;
	}
	
	/**
	 * Output shape is {"cubes":[{...cube fields, "views":[...]}]}, covering every cube on the
	 * named server and every view of each cube.
	 */
	public String listCubeViews(String serverName) {
		String cubeViews = "";
		try {
			TracerManager.traceInfo(this.getClass(), "List cube view start.");

			errorCode = ErrorCode.success;
			errorParam.clear();
			
			if (session == null) {
				errorCode = ErrorCode.notConnected;
			} else {
				JSONObject jCubes = new JSONObject();
				JSONArray jCubeArray = new JSONArray();
				for (String cube : session.getServer(serverName).listCubes()) {
					JSONObject jCube = session.getServer(serverName).getCube(cube).toJSONObject();
					JSONArray jViewArray = new JSONArray();
					for (String view : session.getServer(serverName).getCube(cube).listViews()) {
						JSONObject jView = session.getServer(serverName).getCube(cube).getView(view).toJSONObject();
						jViewArray.add(jView);
					}
					jCube.put(VIEWS, jViewArray);
					jCubeArray.add(jCube);
				}
				jCubes.put(CUBES, jCubeArray);
				cubeViews = jCubes.serialize();
			}
		} catch (SessionException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = e.getErrorCode();
			if (e.getParameters() != null) {
				errorParam.addAll(e.getParameters());
			}
			return cubeViews;
		} catch (IOException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.resourcePropertyException;
			errorParam.add(e.getLocalizedMessage());
			return cubeViews;
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			return cubeViews;
		} finally {
			TracerManager.traceInfo(this.getClass(), "List cube view end.");
		}
		return cubeViews;
	}
	
	/**
	 * Lists dimensions in the cube's dimension order, as {"dimensions":[...]}. Unlike the two
	 * methods above, the error state is reset only when a session exists, so errorParam from an
	 * earlier call survives a notConnected result.
	 */
	public String listCubeDimensions(String serverName, String cubeName) {
		String cubeDimensions = "";
		try {
			TracerManager.traceInfo(this.getClass(), "List cube dimensions start.");

			if (session == null) {
				errorCode = ErrorCode.notConnected;
			} else {
				errorCode = ErrorCode.success;
				errorParam.clear();
				
				JSONObject jCubeDimensions = new JSONObject();
				JSONArray jDimArray = new JSONArray();
				Cube cube = session.getServer(serverName).getCube(cubeName);
				for (String dim : cube.getDimensionOrder()) {
					Dimension d = cube.getDimension(dim);
					JSONObject jDim = d.toJSONObject();					
					jDimArray.add(jDim);
				}
				
				jCubeDimensions.put(DIMENSIONS, jDimArray);
				cubeDimensions = jCubeDimensions.serialize();
			}
		} catch (SessionException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = e.getErrorCode();
			if (e.getParameters() != null) {
				errorParam.addAll(e.getParameters());
			}
			return cubeDimensions;
		} catch (IOException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.resourcePropertyException;
			errorParam.add(e.getLocalizedMessage());
			return cubeDimensions;
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			return cubeDimensions;
		} finally {
			TracerManager.traceInfo(this.getClass(), "List cube dimensions end.");
		}
		return cubeDimensions;
	}
	
	/**
	 * Produces {"elements":[...]} in the order of the dimension's listElements. The error state is
	 * reset only when a session exists, as in listCubeDimensions.
	 */
	public String listCubeDimensionElements(String serverName, String cubeName, String dimName) {
		String dimElements = "";
		try {
			TracerManager.traceInfo(this.getClass(), "List cube views start.");
			
			if (session == null) {
				errorCode = ErrorCode.notConnected;
			} else {
				errorCode = ErrorCode.success;
				errorParam.clear();
				
				JSONObject jDimElements = new JSONObject();
				JSONArray jElementArray = new JSONArray();
				Dimension dim = session.getServer(serverName).getCube(cubeName).getDimension(dimName);
				for (String e : dim.listElements()) {
					JSONObject jElement = dim.getElement(e).toJSONObject();					
					jElementArray.add(jElement);
				}
				
				jDimElements.put(ELEMENTS, jElementArray);
				dimElements = jDimElements.serialize();				
			}
		} catch (SessionException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = e.getErrorCode();
			if (e.getParameters() != null) {
				errorParam.addAll(e.getParameters());
			}
			return dimElements;
		} catch (IOException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.resourcePropertyException;
			errorParam.add(e.getLocalizedMessage());
			return dimElements;
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			return dimElements;
		} finally {
			TracerManager.traceInfo(this.getClass(), "List cube views end.");
		}
		return dimElements;
	}
	
	/**
	 * Produces {"title":[...],"column":[...],"row":[...]}. Each dimension object holds its view
	 * elements and its position in the cube dimension order.
	 */
	public String listViewDimensions(String serverName, String cubeName, String viewName) {
		String viewDimensions = "";
		try {
			TracerManager.traceInfo(this.getClass(), "List view dimensions start.");
			
			if (session == null) {
				errorCode = ErrorCode.notConnected;
			} else {
				errorCode = ErrorCode.success;
				errorParam.clear();

				JSONObject jViewDims = new JSONObject();
				View view = session.getServer(serverName).getCube(cubeName).getView(viewName);
				List<String> dimensionOrder = session.getServer(serverName).getCube(cubeName).getDimensionOrder();

				JSONArray jTitleArray = new JSONArray();
				for (String dimensionName : view.listTitle()) {
					JSONObject jDimension = view.getTitle(dimensionName).toJSONObject();
					JSONArray jElementArray = new JSONArray();
					for (String e : view.getTitle(dimensionName).listElements()) {
						JSONObject jElement = view.getTitle(dimensionName).getElement(e).toJSONObject();					
						jElementArray.add(jElement);
					}
					jDimension.put(ELEMENTS, jElementArray);
					// indexOf gives the position in the full cube order, e.g. 2 for the third
					// dimension, or -1 if the name is not found there. The column and row loops
					// compute it the same way.
					jDimension.put(ORDER, dimensionOrder.indexOf(dimensionName));
					jTitleArray.add(jDimension);
				}
				jViewDims.put(TITLE, jTitleArray);

				JSONArray jColumnArray = new JSONArray();
				for (String dimensionName : view.listColumn()) {
					JSONObject jDimension = view.getColumn(dimensionName).toJSONObject();
					JSONArray jElementArray = new JSONArray();
					for (String e : view.getColumn(dimensionName).listElements()) {
						JSONObject jElement = view.getColumn(dimensionName).getElement(e).toJSONObject();					
						jElementArray.add(jElement);
					}
					jDimension.put(ELEMENTS, jElementArray);
					jDimension.put(ORDER, dimensionOrder.indexOf(dimensionName));					
					jColumnArray.add(jDimension);
				}
				jViewDims.put(COLUMN, jColumnArray);

				JSONArray jRowArray = new JSONArray();
				for (String dimensionName : view.listRow()) {
					JSONObject jDimension = view.getRow(dimensionName).toJSONObject();
					JSONArray jElementArray = new JSONArray();
					for (String e : view.getRow(dimensionName).listElements()) {
						JSONObject jElement = view.getRow(dimensionName).getElement(e).toJSONObject();					
						jElementArray.add(jElement);
					}
					jDimension.put(ELEMENTS, jElementArray);
					jDimension.put(ORDER, dimensionOrder.indexOf(dimensionName));
					jRowArray.add(jDimension);
				}
				jViewDims.put(ROW, jRowArray);
				
				viewDimensions = jViewDims.serialize();
			}
		} catch (SessionException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = e.getErrorCode();
			if (e.getParameters() != null) {
				errorParam.addAll(e.getParameters());
			}
			return viewDimensions;
		} catch (IOException e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.resourcePropertyException;
			errorParam.add(e.getLocalizedMessage());
			return viewDimensions;
		} catch (Throwable e) {
			TracerManager.traceError(this.getClass(), e);
			errorCode = ErrorCode.unknowError;
			errorParam.add(e.getLocalizedMessage());
			return viewDimensions;
		} finally {
			TracerManager.traceInfo(this.getClass(), "List view dimensions end.");
		}
		return viewDimensions;
	}
}
