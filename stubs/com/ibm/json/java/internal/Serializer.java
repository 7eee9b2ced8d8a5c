/*
 * Stand-in for the serializer inside IBM's JSON4J (package com.ibm.json.java), which its API jar on
 * Maven Central lacks; the host that loads the library brings the real one. For the tests and the
 * example runs, this one hands the writing to Jackson: JSON4J's objects are plain maps and lists.
 */
package com.ibm.json.java.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Writer;

public class Serializer {
	private final Writer writer;

	public Serializer(Writer writer) {
		this.writer = writer;
	}

	protected ObjectWriter jsonWriter() {
		return new ObjectMapper().writer();
	}

	public Serializer writeObject(JSONObject object) throws IOException {
		writer.write(jsonWriter().writeValueAsString(object));
		return this;
	}

	public Serializer writeArray(JSONArray array) throws IOException {
		writer.write(jsonWriter().writeValueAsString(array));
		return this;
	}

	public void flush() throws IOException {
		writer.flush();
	}
}
