/*
 * Sends JSON REST calls over a commons-httpclient HttpClient pooled per host string, returning
 * response bodies as strings or streaming them line by line into a writer. Each public call builds
 * a method object and passes it to executeMethod, which adds an Accept: application/json header,
 * runs it on the pooled client for hostURL, and releases the connection in a finally block.
 * Statuses other than 200, 201 and 204 are turned into RestException: the body is read and traced,
 * a server error code and message are taken from its JSON, and the status is mapped to an
 * ErrorCode. The static pool map is shared by all instances, so every Client built for the same
 * host string reuses one connection manager.
 */
package com.obvezo.integration.restclient;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

public class Client {
	/**
	 * Server error code that turns a 500 status into processMinorError rather than
	 * internalServerError.
	 */
	private static String TM1EC_PROCESSHASMINORERRORS = "ProcessHasMinorErrors";

	/**
	 * Key into the shared clients map; the request path itself is handed to each method object as
	 * given, so this value only selects the pool and feeds getAppURL.
	 */
	private String hostURL;
	
	/**
	 * One HttpClient per distinct host string, shared by every Client in the JVM; executeMethod
	 * looks the client up here, so the constructor must have registered the host first.
	 */
	private static Map<String, HttpClient> clients = Collections.synchronizedMap(new HashMap<String, HttpClient>());
	
	public Client(String host) {
		this.hostURL = host;
		// Holding the map's lock makes the get-then-put one atomic step, so two threads
		// constructing a Client for the same host cannot both create a pool and overwrite each
		// other.
		synchronized (clients) {
			if (clients.get(host) == null){
				HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
				// Each pool allows 30 connections per host and 300 in total.
				client.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(30);
				client.getHttpConnectionManager().getParams().setMaxTotalConnections(300);
				clients.put(host, client);
			}
		}
	}
	
	/**
	 * Parses hostURL only to validate it; a malformed value is traced and raised as illegalURL.
	 */
	public String getAppURL() throws RestException {
		try {
			URL url = new URL(hostURL);
			return url.toString();
		} catch (MalformedURLException e) {
			TracerManager.traceError(getClass(), e);
			throw new RestException(ErrorCode.illegalURL, e);
		}
	}

	/**
	 * Reads the whole stream as lines with the platform default charset and closes it, appending
	 * the system line separator after every line, the last included; a body "a\nb" becomes "a" +
	 * sep + "b" + sep. A null stream or one with no lines yields "".
	 */
	private String responseStreamToString(InputStream inputStream) throws RestException{
		String value = "";
		try {
			if (inputStream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line = reader.readLine();
				String result = "";
				while (line != null) {
					result += line + System.getProperty("line.separator");
					line = reader.readLine();
				} 
				reader.close();
				if (result.length() > 0)
					value = result;
			}
		} catch (IOException e) {
			TracerManager.traceError(getClass(), e);
			throw new RestException(ErrorCode.connectException, e);
		}
		return value;
	}

	/**
	 * On 200, 201 or 204 the body stream is returned still tied to the method's connection, so
	 * callers must consume it before releaseConnection; for 204 it may be null, which
	 * responseStreamToString turns into "".
	 */
	private InputStream executeMethod(HttpMethodBase method) throws RestException{
		InputStream value = null;
		try {
			method.addRequestHeader("Accept", "application/json");
			int statusCode = clients.get(hostURL).executeMethod(method);
			if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_NO_CONTENT){
				value = method.getResponseBodyAsStream();
			} else {
				String errorJson = responseStreamToString(method.getResponseBodyAsStream());
				TracerManager.traceError(getClass(), method.getStatusLine().toString() + "/" + errorJson);
				StringBuilder srvErrorCode = new StringBuilder();
				StringBuilder srvErrorMessage = new StringBuilder();
				getErrorInfo(errorJson, srvErrorCode, srvErrorMessage);
				// If the body was not the expected JSON, the code and message builders stay empty,
				// so the status alone decides the ErrorCode.
				throw new RestException(getErrorCode(statusCode, srvErrorCode.toString()), srvErrorMessage.toString());
			}
		} catch (ProtocolException e) {
			TracerManager.traceError(getClass(), e);
			throw new RestException(ErrorCode.protocolException, e);
		} catch (HttpException e) {
			TracerManager.traceError(getClass(), e);
			throw new RestException(ErrorCode.httpException, e);
		} catch (IOException e) {
			TracerManager.traceError(getClass(), e);
			throw new RestException(ErrorCode.connectException, e);
		}
		return value;
	}

	/**
	 * Reads response.error.errorMessage and response.error.errorCode into the builders; a missing
	 * response or error object leaves both empty, unparsable text only logs a warning, and a key
	 * absent inside error appends the text null.
	 */
	@SuppressWarnings("unchecked")
	private void getErrorInfo(String errorJson, StringBuilder srvErrorCode, StringBuilder srvErrorMessage) {
		
		try {
			JSONObject jsonObj = JSONObject.parse(errorJson);
			JSONObject response = (JSONObject)jsonObj.get("response");
			if (response != null && !response.isEmpty()) {
				JSONObject error = (JSONObject)response.get("error");
				if (error != null && !error.isEmpty()) {
					srvErrorMessage.append((String)error.get("errorMessage"));
					srvErrorCode.append((String)error.get("errorCode"));
				}
			}
		} catch (IOException e) {
			TracerManager.traceWarning(getClass(), "Error is not a JSON object");
		}
	}
	
	/**
	 * The body is read inside try so it is fully consumed before the finally block releases the
	 * connection.
	 */
	public String get(String path) throws RestException {
		String returnValue = "";
		GetMethod get = new GetMethod(path);
		try {
			returnValue = responseStreamToString(executeMethod(get));
		} finally {
			get.releaseConnection();
		}
		return returnValue;
	}
	
	/**
	 * Streams the body as UTF-8 lines into the writer, each followed by the system line separator,
	 * and drops any line equal, ignoring case, to "empty", the same text post(path, null) uploads.
	 * The writer is left open for the caller; read or write failures become httpException.
	 */
	public void download(String path, BufferedWriter blobDataWriter) throws RestException {
		GetMethod get = new GetMethod(path);
		try {
			InputStream streamIn = executeMethod(get);
			BufferedReader reader = new BufferedReader(new InputStreamReader(streamIn, "UTF-8"));
			String line = null;
			do {
				line = reader.readLine();
				if (null != line && !line.equalsIgnoreCase("empty")) {
					blobDataWriter.write(line);
					blobDataWriter.write(System.getProperty("line.separator"));
				}
			} while(null != line);
			reader.close();
		} catch (IOException e) {
			TracerManager.traceError(getClass(), e);
			throw new RestException(ErrorCode.httpException, e);
		} finally {
			get.releaseConnection();
		}
	}
	
	/**
	 * Sends a PUT with no request body and returns the response text.
	 */
	public String put(String path) throws RestException {
		String returnValue = "";
		PutMethod put = new PutMethod(path);
		try {
			returnValue = responseStreamToString(executeMethod(put));
		} finally {
			put.releaseConnection();
		}
		return returnValue;
	}

	/**
	 * The entity is encoded as UTF-8; its content type is passed as null, so the JSON Content-type
	 * header is set on the method separately.
	 */
	public String post(String path, String body) throws RestException {
		String value = "";
		PostMethod post = new PostMethod(path);
		
		try {
			post.setRequestHeader("Content-type", "application/json");
			StringRequestEntity s = new StringRequestEntity(body, null, "UTF-8");
			post.setRequestEntity(s);
			value = responseStreamToString(executeMethod(post));
		} catch (UnsupportedEncodingException e) {
			TracerManager.traceError(getClass(), e);
			throw new RestException(ErrorCode.unknowError, e);
		} finally {
			post.releaseConnection();
		}
		return value;
	}
		
	/**
	 * Uploads one multipart part named fileInput: with a null file, an in-memory part named
	 * empty.txt holding the bytes of "empty"; otherwise the file as text/plain in UTF-8.
	 */
	public String post(String path, File file) throws RestException {
		String value = "";
		PostMethod post = new PostMethod(path);
		
		try {
			if (file == null) {				
				ByteArrayPartSource buffer = new ByteArrayPartSource("empty.txt", "empty".getBytes());
				Part[] parts = new Part[1];
				parts[0] = new FilePart("fileInput", buffer);	 
				MultipartRequestEntity multiEntity = new MultipartRequestEntity(parts, post.getParams());
				post.setRequestEntity(multiEntity);
			} else {
				Part[] parts = new Part[1];
				parts[0] = new FilePart("fileInput", file, "text/plain", "UTF-8");
				MultipartRequestEntity multiEntity = new MultipartRequestEntity(parts, post.getParams());
				post.setRequestEntity(multiEntity);
			}
			value = responseStreamToString(executeMethod(post));
		} catch (FileNotFoundException e) {
			TracerManager.traceError(getClass(), e);
			throw new RestException(ErrorCode.fileNotFound, file.getName());
		} finally {
			post.releaseConnection();
		}
		return value;
	}

	public String delete(String path) throws RestException {
		String value = "";
		DeleteMethod delete = new DeleteMethod(path);
		try {
			value = responseStreamToString(executeMethod(delete));
		} finally {
			delete.releaseConnection();
		}
		return value;
	}
	
	/**
	 * Traces the status, then maps it to an ErrorCode; any status not listed becomes unknowError.
	 */
	private ErrorCode getErrorCode(int statusCode, String srvErrorCode) {
		TracerManager.traceError(getClass(), "http status : " + statusCode);

		ErrorCode error;
		switch (statusCode) {
		case HttpStatus.SC_OK:
			error = ErrorCode.success;
			break;
		case HttpStatus.SC_CREATED:
			error = ErrorCode.success;
			break;
		case HttpStatus.SC_MOVED_PERMANENTLY:
			error = ErrorCode.movedPermanently;
			break;
		case HttpStatus.SC_NOT_MODIFIED:
			error = ErrorCode.notModified;
			break;
		case HttpStatus.SC_SEE_OTHER:
			error = ErrorCode.seeOther;
			break;
		case HttpStatus.SC_TEMPORARY_REDIRECT:
			error = ErrorCode.temporaryRedirect;
			break;
		case HttpStatus.SC_BAD_REQUEST:
			error = ErrorCode.badRequest;
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			error = ErrorCode.unauthorized;
			break;
		case HttpStatus.SC_FORBIDDEN:
			error = ErrorCode.forbidden;
			break;
		case HttpStatus.SC_NOT_FOUND:
			error = ErrorCode.notFound;
			break;
		case HttpStatus.SC_METHOD_NOT_ALLOWED:
			error = ErrorCode.methodNotAllowed;
			break;
		case HttpStatus.SC_CONFLICT:
			error = ErrorCode.conflict;
			break;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			// Only a 500 whose server code is exactly ProcessHasMinorErrors becomes
			// processMinorError; a 500 with code "X" or no code maps to internalServerError.
			if (null != srvErrorCode && !srvErrorCode.isEmpty() && srvErrorCode.equals(TM1EC_PROCESSHASMINORERRORS)) {
				error = ErrorCode.processMinorError;
			} else {
				error = ErrorCode.internalServerError;
			}
			break;
		case HttpStatus.SC_NOT_IMPLEMENTED:
			error = ErrorCode.notImplemented;
			break;
		case HttpStatus.SC_BAD_GATEWAY:
			error = ErrorCode.badGateway;
			break;
		default:
			error = ErrorCode.unknowError;
		}
		return error;
	}

}
