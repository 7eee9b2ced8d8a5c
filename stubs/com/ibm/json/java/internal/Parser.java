/*
 * Stand-in for the parser inside IBM's JSON4J (package com.ibm.json.java). Maven Central serves only
 * JSON4J's API jar (com.ibm.websphere.appserver.api.json), whose JSONObject.parse hands the text to this
 * class; the host that loads the library brings the real JSON4J. For the tests and the example runs,
 * this one hands the parsing to Jackson and builds JSON4J's objects from its tree.
 */
package com.ibm.json.java.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

public class Parser {
	private final Reader reader;

	public Parser(Reader reader) {
		this.reader = reader;
	}

	public JSONObject parse() throws IOException {
		return parse(false);
	}

	public JSONObject parse(boolean ordered) throws IOException {
		JsonNode node = new ObjectMapper().readTree(reader);
		if (node == null || !node.isObject()) {
			throw new IOException("The JSON text is not an object");
		}
		return (JSONObject)convert(node, ordered);
	}

	@SuppressWarnings("unchecked")
	private static Object convert(JsonNode node, boolean ordered) {
		if (node.isObject()) {
			JSONObject object = ordered ? new OrderedJSONObject() : new JSONObject();
			for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
				Map.Entry<String, JsonNode> field = it.next();
				object.put(field.getKey(), convert(field.getValue(), ordered));
			}
			return object;
		}
		if (node.isArray()) {
			JSONArray array = new JSONArray();
			for (JsonNode item : node) {
				array.add(convert(item, ordered));
			}
			return array;
		}
		if (node.isIntegralNumber()) {
			return node.asLong();
		}
		if (node.isNumber()) {
			return node.asDouble();
		}
		if (node.isBoolean()) {
			return node.asBoolean();
		}
		return node.isNull() ? null : node.asText();
	}
}
