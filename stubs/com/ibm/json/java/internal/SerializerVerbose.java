/*
 * Stand-in for the indenting serializer inside IBM's JSON4J, which its API jar on Maven Central lacks
 * (see Serializer).
 */
package com.ibm.json.java.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.Writer;

public class SerializerVerbose extends Serializer {

	public SerializerVerbose(Writer writer) {
		super(writer);
	}

	@Override
	protected ObjectWriter jsonWriter() {
		return new ObjectMapper().writerWithDefaultPrettyPrinter();
	}
}
