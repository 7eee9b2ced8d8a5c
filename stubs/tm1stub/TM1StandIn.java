/*
 * TM1 stand-in: a small HTTP server that plays the part of an IBM TM1 server's REST API, which cannot be
 * had here, for the library's tests, example and README commands. It serves the part of TM1's REST API that
 * the library reads (servers, cubes, views, dimensions, elements, processes, blobs, security namespaces and
 * login) on the loopback address from a JSON data file (stubs/tm1-data.json), keeps blobs
 * and cells in memory, checks logins against the users of its namespaces and runs the three processes that
 * the integration expects (ExportToSPSS, ImportFromSPSS, SPSSCreateNewMeasures). It is not TM1.
 *
 * Run: TM1StandIn PORT [DATA_FILE]   (port 0 picks a free one; it prints the URL it serves)
 */
package tm1stub;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TM1StandIn implements HttpHandler {
	private static final String CSV_SEPARATOR = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";

	private final JSONObject data;
	private final HttpServer http;
	private final String base;
	// blobs of each server, by blob name
	private final Map<String, Map<String, String>> blobs = new HashMap<String, Map<String, String>>();
	// cells of each cube, keyed by their element names in the cube's dimension order
	private final Map<JSONObject, Map<List<String>, String>> cells = new IdentityHashMap<JSONObject, Map<List<String>, String>>();

	public TM1StandIn(int port, String dataFile) throws IOException {
		InputStream in = new FileInputStream(dataFile);
		try {
			data = JSONObject.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
		for (JSONObject server : list(data, "servers")) {
			blobs.put(name(server), new LinkedHashMap<String, String>());
			for (JSONObject cube : list(server, "cubes")) {
				Map<List<String>, String> values = new LinkedHashMap<List<String>, String>();
				for (Object cell : (JSONArray)cube.get("cells")) {
					List<String> line = strings((JSONArray)cell);
					values.put(line.subList(0, line.size() - 1), line.get(line.size() - 1));
				}
				cells.put(cube, values);
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		TM1StandIn standIn = new TM1StandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/tm1-data.json");
		System.out.println("TM1 stand-in serving " + standIn.getURL());
	}

	public String getURL() {
		return base;
	}

	public void stop() {
		http.stop(0);
	}

	/** A failed request: its HTTP status and TM1 error code. */
	static class Failure extends RuntimeException {
		final int status;
		final String code;

		Failure(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private static Failure notFound(String what) {
		return new Failure(404, "NotFound", what + " not found");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json";
		String reply;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			List<String> path = new ArrayList<String>();
			for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
				if (!segment.isEmpty()) {
					path.add(URLDecoder.decode(segment, "UTF-8"));
				}
			}
			// one request at a time: the server runs its handler on its own single thread
			Object result = route(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body,
					exchange.getRequestHeaders().getFirst("Content-Type"));
			if (result instanceof JSONObject) {
				reply = ((JSONObject)result).serialize();
			} else {
				reply = (String)result;
				type = "text/plain";
			}
		} catch (Failure f) {
			status = f.status;
			reply = error(f.code, f.getMessage());
		} catch (Exception e) {
			status = 500;
			reply = error("InternalError", String.valueOf(e));
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private Object route(String method, List<String> path, String query, byte[] body, String contentType) throws IOException {
		String top = path.isEmpty() ? "" : path.get(0);
		if (top.equals("security")) {
			return security(method, path, query, body);
		}
		if (!top.equals("tm1")) {
			throw notFound("/" + top);
		}
		if (path.size() == 1) {
			return obj("tm1", obj("API_build", data.get("version")));
		}
		if (!path.get(1).equals("servers")) {
			throw notFound(path.get(1));
		}
		if (path.size() == 2) {
			JSONArray servers = new JSONArray();
			for (JSONObject server : list(data, "servers")) {
				JSONObject summary = summary(server, serverHref(server));
				summary.put("configuration", obj("properties", obj("IntegratedSecurityMode", server.get("securityMode"),
						"ServerCAMURI", server.get("camURI"))));
				servers.add(summary);
			}
			return obj("servers", servers);
		}
		JSONObject server = find(list(data, "servers"), path.get(2), "Server");
		if (path.size() < 4 || !path.get(3).equals("v1")) {
			throw notFound(String.valueOf(path));
		}
		return serverResource(method, server, path.subList(4, path.size()), query, body, contentType);
	}

	private Object security(String method, List<String> path, String query, byte[] body) throws IOException {
		String securityHref = base + "/security";
		if (path.size() == 1) {
			return obj("security", obj("namespaces", obj("href", securityHref + "/namespaces")));
		}
		if (path.get(1).equals("namespaces")) {
			String provider = query != null && query.startsWith("providerURL=")
					? URLDecoder.decode(query.substring("providerURL=".length()), "UTF-8") : null;
			JSONArray namespaces = new JSONArray();
			for (JSONObject namespace : list(data, "namespaces")) {
				if (provider == null || provider.equals(namespace.get("provider"))) {
					JSONObject entry = obj("id", namespace.get("id"), "name", name(namespace));
					entry.put("login", obj("href", securityHref + "/login"));
					namespaces.add(entry);
				}
			}
			return obj("namespaces", namespaces);
		}
		if (path.get(1).equals("login") && method.equals("POST")) {
			JSONObject credential = (JSONObject)JSONObject.parse(new String(body, StandardCharsets.UTF_8)).get("credential");
			for (JSONObject namespace : list(data, "namespaces")) {
				if (namespace.get("id").equals(credential.get("namespaceid"))) {
					Object password = ((JSONObject)namespace.get("users")).get(credential.get("user"));
					// Passwords are compared as plain strings with the users listed for the
					// namespace in the data file, and a match returns an empty object. TM1 instead
					// checks credentials against its own security.
					if (password != null && password.equals(credential.get("pwd"))) {
						return new JSONObject();
					}
				}
			}
			throw new Failure(401, "LoginFailed", "The user name or password is not valid in this namespace");
		}
		throw notFound(String.valueOf(path));
	}

	private Object serverResource(String method, JSONObject server, List<String> path, String query, byte[] body, String contentType) throws IOException {
		String href = serverHref(server);
		if (path.isEmpty()) {
			JSONObject detail = new JSONObject();
			for (String child : Arrays.asList("cubes", "dimensions", "processes", "blobs")) {
				detail.put(child, obj("href", href + "/" + child));
			}
			return obj("server", detail);
		}
		String kind = path.get(0);
		Map<String, String> serverBlobs = blobs.get(name(server));
		if (kind.equals("cubes")) {
			if (path.size() == 1) {
				return summaries("cubes", list(server, "cubes"), href + "/cubes/");
			}
			JSONObject cube = find(list(server, "cubes"), path.get(1), "Cube");
			String cubeHref = href + "/cubes/" + encode(name(cube));
			if (path.size() == 2 && query != null && query.contains("cube=")) {
				JSONArray order = new JSONArray();
				for (JSONObject dimension : cubeDimensions(server, cube)) {
					order.add(dimension.get("id"));
				}
				return obj("dimensions", order);
			}
			if (path.size() == 2) {
				JSONObject detail = obj("views", obj("href", cubeHref + "/views"), "dimensions", obj("href", cubeHref + "/dimensions"));
				if (cube.get("measures") != null) {
					detail.put("measures", obj("name", cube.get("measures")));
				}
				return obj("cube", detail);
			}
			if (path.size() == 3 && path.get(2).equals("dimensions")) {
				return summaries("dimensions", cubeDimensions(server, cube), href + "/dimensions/");
			}
			if (path.get(2).equals("views")) {
				if (path.size() == 3) {
					return summaries("views", list(cube, "views"), cubeHref + "/views/");
				}
				JSONObject view = find(list(cube, "views"), path.get(3), "View");
				JSONObject detail = new JSONObject();
				for (String axis : Arrays.asList("title", "column", "row")) {
					JSONArray subsets = new JSONArray();
					for (JSONObject axisSubset : list(view, axis)) {
						JSONObject dimension = find(list(server, "dimensions"), (String)axisSubset.get("dimension"), "Dimension");
						JSONObject subset = find(list(dimension, "subsets"), (String)axisSubset.get("subset"), "Subset");
						JSONObject inline = subsetDetail(dimension, subset);
						if (axisSubset.get("selected") != null) {
							inline.put("selectedElement", axisSubset.get("selected"));
						}
						subsets.add(obj("self", obj("id", subset.get("id"), "name", name(subset)), "subset", inline));
					}
					detail.put(axis, subsets);
				}
				return obj("view", detail);
			}
		}
		if (kind.equals("dimensions")) {
			if (path.size() == 1) {
				return summaries("dimensions", list(server, "dimensions"), href + "/dimensions/");
			}
			JSONObject dimension = find(list(server, "dimensions"), path.get(1), "Dimension");
			String dimensionHref = href + "/dimensions/" + encode(name(dimension));
			if (path.size() == 2) {
				JSONObject detail = new JSONObject();
				for (String child : Arrays.asList("elements", "subsets", "hierarchies")) {
					detail.put(child, obj("href", dimensionHref + "/" + child));
				}
				return obj("dimension", detail);
			}
			String child = path.get(2);
			if (child.equals("elements")) {
				return elements(dimension, names(list(dimension, "elements")));
			}
			if (child.equals("hierarchies")) {
				// every dimension has the one hierarchy of its own name
				JSONArray hierarchies = new JSONArray();
				// Only this single hierarchy is ever returned, whereas TM1 lets a dimension hold
				// further, alternate hierarchies.
				hierarchies.add(obj("id", dimension.get("id"), "name", name(dimension)));
				return obj("hierarchies", hierarchies);
			}
			if (child.equals("subsets") && path.size() == 3) {
				return summaries("subsets", list(dimension, "subsets"), dimensionHref + "/subsets/");
			}
			if (child.equals("subsets")) {
				return obj("subset", subsetDetail(dimension, find(list(dimension, "subsets"), path.get(3), "Subset")));
			}
		}
		if (kind.equals("processes")) {
			JSONArray processes = new JSONArray();
			for (Object process : (JSONArray)server.get("processes")) {
				// Processes here are bare names from the data file with no code behind them,
				// whereas a TM1 process carries its own TurboIntegrator script that the server
				// runs.
				processes.add(obj("id", process, "name", process));
			}
			if (path.size() == 1) {
				return summaries("processes", list(processes), href + "/processes/");
			}
			JSONObject process = find(list(processes), path.get(1), "Process");
			if (method.equals("POST")) {
				Map<String, String> parameters = new HashMap<String, String>();
				for (JSONObject parameter : list(JSONObject.parse(new String(body, StandardCharsets.UTF_8)), "parameters")) {
					parameters.put(name(parameter), String.valueOf(parameter.get("value")));
				}
				runProcess(server, name(process), parameters);
				return new JSONObject();
			}
			return obj("process", process);
		}
		if (kind.equals("blobs") && path.size() == 1) {
			JSONArray list = new JSONArray();
			for (String blob : serverBlobs.keySet()) {
				list.add(obj("id", blob, "name", blob, "href", href + "/blob(" + blob + ")"));
			}
			return obj("blobs", list);
		}
		if (kind.startsWith("blobs(") && method.equals("POST")) {
			serverBlobs.put(blobName(kind), uploadedFile(body, contentType));
			return new JSONObject();
		}
		if (kind.startsWith("blob(")) {
			String blob = blobName(kind);
			if (!serverBlobs.containsKey(blob)) {
				throw notFound("Blob " + blob);
			}
			if (method.equals("DELETE")) {
				serverBlobs.remove(blob);
				return new JSONObject();
			}
			if (path.size() == 2 && path.get(1).equals("data")) {
				return serverBlobs.get(blob);
			}
			return obj("blob", obj("data", obj("href", href + "/blob(" + blob + ")/data")));
		}
		throw notFound(String.valueOf(path));
	}

	// ---- the processes, on the cells and blobs held in memory

	private void runProcess(JSONObject server, String process, Map<String, String> parameters) {
		Map<String, String> serverBlobs = blobs.get(name(server));
		// The work is chosen by name prefix and done in Java on the in-memory cells and blobs, not
		// by running a process script as TM1 does.
		if (process.startsWith("ExportToSPSS")) {
			exportView(server, parameters, serverBlobs);
		} else if (process.startsWith("ImportFromSPSS")) {
			JSONObject cube = find(list(server, "cubes"), parameters.get("pCubeName"), "Cube");
			List<JSONObject> dimensions = cubeDimensions(server, cube);
			int skipped = 0;
			for (List<String> line : inputLines(serverBlobs, parameters.get("pInputFile"))) {
				List<String> key = line.subList(0, line.size() - 1);
				if (line.size() != Integer.parseInt(parameters.get("pNumDims")) + 1 || key.size() != dimensions.size()
						|| !inCube(dimensions, key)) {
					skipped++;
				} else {
					cells.get(cube).put(new ArrayList<String>(key), line.get(line.size() - 1));
				}
			}
			if (skipped > 0) {
				throw new Failure(500, "ProcessHasMinorErrors", skipped + " input lines were skipped");
			}
		} else if (process.startsWith("SPSSCreateNewMeasures")) {
			JSONObject dimension = find(list(server, "dimensions"), parameters.get("pDimName"), "Dimension");
			JSONArray elements = (JSONArray)dimension.get("elements");
			for (List<String> line : inputLines(serverBlobs, parameters.get("pInputFile"))) {
				if (!names(list(dimension, "elements")).contains(line.get(0))) {
					elements.add(obj("id", dimension.get("id") + "." + (elements.size() + 1), "name", line.get(0)));
				}
			}
		} else {
			// Any other process fails, even one the data file lists, where TM1 would run it.
			throw new Failure(500, "ProcessFailed", "Process " + process + " has no work here");
		}
	}

	/** ExportToSPSS: writes the view's cells that hold a value into blobs, the first dimensions varying slowest. */
	private void exportView(JSONObject server, Map<String, String> parameters, Map<String, String> serverBlobs) {
		JSONObject cube = find(list(server, "cubes"), parameters.get("pCubeName"), "Cube");
		JSONObject view = find(list(cube, "views"), parameters.get("pViewName"), "View");
		List<JSONObject> dimensions = cubeDimensions(server, cube);
		int measure = Integer.parseInt(parameters.get("pMeasure"));
		List<List<String>> axes = new ArrayList<List<String>>();
		for (JSONObject dimension : dimensions) {
			List<String> selected = null;
			for (String axis : Arrays.asList("title", "column", "row")) {
				for (JSONObject axisSubset : list(view, axis)) {
					if (axisSubset.get("dimension").equals(name(dimension))) {
						selected = strings((JSONArray)find(list(dimension, "subsets"), (String)axisSubset.get("subset"), "Subset").get("elements"));
					}
				}
			}
			if (selected == null) {
				throw new Failure(500, "ProcessFailed", "View " + name(view) + " has no subset of " + name(dimension));
			}
			axes.add(selected);
		}
		// with more than two non-measure dimensions, one blob for each element of the first of them
		int split = dimensions.size() - 1 > 2 ? (measure == 0 ? 1 : 0) : -1;
		String fileBase = parameters.get("pOutFileBase");
		Map<String, StringBuilder> files = new LinkedHashMap<String, StringBuilder>();
		if (split < 0) {
			files.put(fileBase, new StringBuilder());
		} else {
			for (String element : axes.get(split)) {
				files.put(fileBase + "_" + (names(list(dimensions.get(split), "elements")).indexOf(element) + 1), new StringBuilder());
			}
		}
		int[] position = new int[axes.size()];
		for (boolean more = !axes.contains(new ArrayList<String>()); more; ) {
			List<String> key = new ArrayList<String>();
			for (int i = 0; i < axes.size(); i++) {
				key.add(axes.get(i).get(position[i]));
			}
			String value = cells.get(cube).get(key);
			if (value != null) {
				StringBuilder file = split < 0 ? files.get(fileBase) : new ArrayList<StringBuilder>(files.values()).get(position[split]);
				for (String element : key) {
					file.append('"').append(element).append("\",");
				}
				file.append(value).append('\n');
			}
			more = false;
			for (int i = axes.size() - 1; i >= 0 && !more; i--) {
				position[i] = (position[i] + 1) % axes.get(i).size();
				more = position[i] != 0;
			}
		}
		for (Map.Entry<String, StringBuilder> file : files.entrySet()) {
			serverBlobs.put(file.getKey(), file.getValue().toString());
		}
	}

	private static boolean inCube(List<JSONObject> dimensions, List<String> key) {
		for (int i = 0; i < key.size(); i++) {
			if (!names(list(dimensions.get(i), "elements")).contains(key.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The lines of the blob that a file parameter ("name.blb") names, each split into its unquoted fields. */
	private static List<List<String>> inputLines(Map<String, String> serverBlobs, String file) {
		String blob = file.endsWith(".blb") ? file.substring(0, file.length() - 4) : file;
		if (!serverBlobs.containsKey(blob)) {
			throw notFound("File " + file);
		}
		List<List<String>> lines = new ArrayList<List<String>>();
		for (String line : serverBlobs.get(blob).split("\r?\n")) {
			if (!line.trim().isEmpty()) {
				List<String> fields = new ArrayList<String>();
				for (String field : line.split(CSV_SEPARATOR)) {
					fields.add(field.trim().replaceAll("^\"|\"$", ""));
				}
				lines.add(fields);
			}
		}
		return lines;
	}

	// ---- JSON of the contract

	private String serverHref(JSONObject server) {
		return base + "/tm1/servers/" + encode(name(server)) + "/v1";
	}

	private static JSONObject summary(JSONObject item, String href) {
		return obj("id", item.get("id"), "name", name(item), "href", href);
	}

	private static JSONObject summaries(String key, List<JSONObject> items, String hrefPrefix) {
		JSONArray array = new JSONArray();
		for (JSONObject item : items) {
			array.add(summary(item, hrefPrefix + encode(name(item))));
		}
		return obj(key, array);
	}

	/** The elements of a dimension that the names select, each with its index in the dimension. */
	private static JSONObject elements(JSONObject dimension, List<String> selected) {
		List<JSONObject> all = list(dimension, "elements");
		List<String> allNames = names(all);
		JSONArray array = new JSONArray();
		for (String name : selected) {
			int index = allNames.indexOf(name);
			if (index < 0) {
				throw notFound("Element " + name);
			}
			JSONObject element = new JSONObject();
			element.putAll(all.get(index));
			element.put("index", index + 1);
			array.add(element);
		}
		return obj("elements", array);
	}

	private static JSONObject subsetDetail(JSONObject dimension, JSONObject subset) {
		return obj("dimension", obj("id", dimension.get("id"), "name", name(dimension)),
				"elements", elements(dimension, strings((JSONArray)subset.get("elements"))));
	}

	private static List<JSONObject> cubeDimensions(JSONObject server, JSONObject cube) {
		List<JSONObject> dimensions = new ArrayList<JSONObject>();
		for (String name : strings((JSONArray)cube.get("dimensions"))) {
			dimensions.add(find(list(server, "dimensions"), name, "Dimension"));
		}
		return dimensions;
	}

	private static String error(String code, String message) {
		try {
			return obj("response", obj("error", obj("errorCode", code, "errorMessage", message))).serialize();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- small helpers

	@SuppressWarnings("unchecked")
	private static JSONObject obj(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			object.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	private static List<JSONObject> list(JSONObject parent, String key) {
		return list((JSONArray)parent.get(key));
	}

	private static List<JSONObject> list(JSONArray array) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Object item : array) {
			items.add((JSONObject)item);
		}
		return items;
	}

	private static List<String> strings(JSONArray array) {
		List<String> items = new ArrayList<String>();
		for (Object item : array) {
			items.add(String.valueOf(item));
		}
		return items;
	}

	private static String name(JSONObject item) {
		return (String)item.get("name");
	}

	private static List<String> names(List<JSONObject> items) {
		List<String> names = new ArrayList<String>();
		for (JSONObject item : items) {
			names.add(name(item));
		}
		return names;
	}

	private static JSONObject find(List<JSONObject> items, String name, String what) {
		for (JSONObject item : items) {
			if (name(item).equals(name)) {
				return item;
			}
		}
		throw notFound(what + " " + name);
	}

	private static String encode(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String blobName(String segment) {
		return segment.substring(segment.indexOf('(') + 1, segment.lastIndexOf(')'));
	}

	/** The content of the multipart/form-data part "fileInput". */
	private static String uploadedFile(byte[] body, String contentType) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote(boundary))) {
			int header = part.indexOf("\r\n\r\n");
			if (header >= 0 && part.substring(0, header).contains("name=\"fileInput\"")) {
				String content = part.substring(header + 4, part.length() - 2);
				return new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
		}
		throw new Failure(400, "BadRequest", "No fileInput part");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
