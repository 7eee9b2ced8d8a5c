/*
 * Represents one server and is the hub for its cubes, dimensions, processes and blobs, which
 * parseDetail builds as child collections from the server detail. The four-argument constructor
 * also reads the integrated security mode and CAM URI from a configuration JSON. These two values
 * decide which namespace names are compatible, whether namespaces apply, how the namespace list is
 * queried and what the login message carries. setDefaultNamespaces must be called before
 * getNamespaces when a CAM URI is configured. login uses getNamespaces to find its login URL.
 */
package com.obvezo.integration.tm1.resources.tm1.server;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.restclient.RestException;
import com.obvezo.integration.tm1.resources.Resource;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;
import com.obvezo.integration.tm1.resources.security.Namespace;
import com.obvezo.integration.tm1.resources.security.Namespaces;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Server extends ResourceEntry{
	private static final String SERVER = "server";
	private static final String CUBES = "cubes";
	private static final String DIMENSIONS = "dimensions";
	private static final String PROCESSES = "processes";
	private static final String BLOBS = "blobs";

	private static final String CONFIGURATION = "configuration";
	private static final String PROPERTIES = "properties";
	private static final String SECURITYMODE = "IntegratedSecurityMode";
	private static final String SERVERCAMURI = "ServerCAMURI";

	private static final String NAMESPACEID = "namespaceid";
	private static final String CREDENTIAL = "credential";
	private static final String USER = "user";
	private static final String PASSWORD = "pwd";
	private static final String PROVIDERURL = "providerURL";
	
	protected static final String APIVersion = "v1";

	private JSONObject jConfig;
	private Cubes cubes;
	private Dimensions dimensions;
	private Processes processes;
	private Blobs blobs;
	private Namespaces defaultNamespaces;
	private Namespaces namespaces;
	private Integer securityMode;
	private String serverCAMURI;

	/**
	 * @param rc REST Client for communication
	 * @param parent Parent resource of TM1 entity
	 * @param jEntry JSON of TM1 resource including detail data
	 */
	public Server(Client rc, Resource parent, JSONObject jEntry) {
		super(rc, parent, jEntry);
	}

	/**
	 * Without a config, securityMode stays null, so isCompatibleNamespace and haveNamespace throw
	 * a NullPointerException on this server.
	 */
	public Server(Client rc, Resource parent, JSONObject jEntry, JSONObject config) {
		super(rc, parent, jEntry);
		this.jConfig = config;
		// parse configuration information when it is provided
		if (jConfig != null)
			parseConfig();
	}

	@Override
	public void parseDetail() {
		JSONObject jServer = (JSONObject)getDetail().get(SERVER);

		JSONObject jCube = (JSONObject)jServer.get(CUBES);
		this.cubes = new Cubes(getClient(), this, jCube);

		JSONObject jDims = (JSONObject)jServer.get(DIMENSIONS);
		this.dimensions = new Dimensions(getClient(), this, jDims);

		JSONObject jProcs = (JSONObject)jServer.get(PROCESSES);
		this.processes = new Processes(getClient(), this, jProcs);

		JSONObject jBlobs = (JSONObject)jServer.get(BLOBS);
		this.blobs = new Blobs(getClient(), this, jBlobs);
	}

	private void parseConfig() {
		JSONObject jProperties = (JSONObject)((JSONObject)jConfig.get(CONFIGURATION)).get(PROPERTIES);

		// The mode must arrive as a JSON integer, parsed as a Long, and is stored narrowed to an
		// int.
		securityMode = ((Long)jProperties.get(SECURITYMODE)).intValue();
		serverCAMURI = (String)jProperties.get(SERVERCAMURI);
	}

	public Cubes getCubes() {
		return cubes;
	}

	public Dimensions getDimensions() {
		return dimensions;
	}

	public Processes getProcesses() {
		return processes;
	}

	public Blobs getBlobs() {
		return blobs;
	}

	@Override
	protected String getRestAPIRelativePath() {
		try {
			// For example, server "Plan Sample" gives "/Plan+Sample/v1". The empty string below
			// would only be returned if UTF-8 were unsupported.
			return "/"+URLEncoder.encode(getName(), "UTF-8")+"/"+APIVersion;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	protected String getPMHubRelativePath() {
		throw new UnsupportedOperationException();
	}

	public Namespaces getNamespaces() throws ResourceException {
		// Query namespaces with the provider URL when serverCAMURI is set
		if (namespaces == null) {
			// With no CAM URI the default list is reused as it is. If none was set, namespaces
			// stays null and this branch runs again on the next call.
			if (serverCAMURI == null || serverCAMURI.isEmpty())
				namespaces = defaultNamespaces;
			else {
				try {
					// Appends the form-encoded CAM URI as providerURL, so default href "h" and URI
					// "a/b c" give "h?providerURL=a%2Fb+c". This requires defaultNamespaces to be
					// set already.
					String namespaceHref = defaultNamespaces.getHref() + "?" + PROVIDERURL +"="+URLEncoder.encode(serverCAMURI, "UTF-8");
					JSONObject jNamespace = new JSONObject();
					jNamespace.put("href", namespaceHref);
					namespaces = new Namespaces(getClient(), this, jNamespace);
					namespaces.parse();
				} catch (UnsupportedEncodingException e) {
					TracerManager.traceError(this.getClass(), e);
					throw new ResourceException(ErrorCode.systemException, e);
				} catch (ResourceException e) {
					TracerManager.traceError(this.getClass(), e);
					throw new ResourceException(ErrorCode.parsePropertyError, e);
				}
			}
		}
		return namespaces;
	}

	public void setDefaultNamespaces(Namespaces ns) {
		defaultNamespaces = ns;
	}

	public Integer getSecurityMode() {
		return securityMode;
	}

	public Boolean isCompatibleNamespace(String namespaceName) {
		Boolean compatible = false;
		// Modes 1 to 3 accept names that start with "TM1Basic", modes 4 and 5 accept names that
		// start with "CAMbibus", and any other mode gives false. For example, mode 2 with
		// "TM1Basic" gives true, and mode 6 gives false for any name.
		int modeValue = getSecurityMode().intValue();
		switch (modeValue) {
		case 1:
		case 2:
		case 3:
			compatible = namespaceName.startsWith("TM1Basic");
			break;
		case 4:
		case 5:
			compatible = namespaceName.startsWith("CAMbibus");
			break;
		}
		return compatible;
	}

	public Boolean haveNamespace() {
		int modeValue = getSecurityMode().intValue();
		switch (modeValue) {
		case 4:
		case 5:
			return true;
		default:
			return false;
		}
	}

	public void login(String namespaceName, String username, String password) throws ResourceException {

		// The namespace lookup may trigger the lazy namespace query in getNamespaces.
		Namespace namespace = getNamespaces().getNamespace(namespaceName);
		// Post message to login
		// {"credential":{"namespaceid":"def","user":"admin","pwd":""}}
		// {"credential":{"namespaceid":"def","user":"admin","pwd":"","providerURL":"ServerCAMURI"}}

		JSONObject jCredential = new JSONObject();
		jCredential.put(USER, username);
		jCredential.put(NAMESPACEID, namespace.getNamespaceID());
		// A null password is sent as an empty string, so the pwd key is always present.
		if (password == null)
			password="";
		jCredential.put(PASSWORD, password);
		// providerURL is added only when a non-empty CAM URI was configured, which gives the
		// second message shape shown above.
		if (serverCAMURI != null && !serverCAMURI.isEmpty())
			jCredential.put(PROVIDERURL, serverCAMURI);
		
		JSONObject jLoginMessage = new JSONObject();
		jLoginMessage.put(CREDENTIAL, jCredential);

		try {
			String msg = jLoginMessage.serialize(true);
			// Turns escaped forward slashes in the serialized text back into plain ones, so a
			// value written as "a\/b" is sent as "a/b".
			msg = msg.replace("\\/", "/");
			getClient().post(namespace.getLoginURL(), msg);
		} catch (IOException e) {
			TracerManager.traceError(this.getClass(), e);
			// A serialization failure is reported as loginInfoError, while REST failures keep
			// their own error code.
			throw new ResourceException(ErrorCode.loginInfoError, e);
		} catch (RestException e) {
			TracerManager.traceError(this.getClass(), e);
			throw new ResourceException(e.getErrorCode(), e);
		}
		
	}
}
