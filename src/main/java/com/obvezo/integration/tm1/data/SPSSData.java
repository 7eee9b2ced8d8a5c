/*
 * Collects cube cell values into rows keyed by element positions in the context dimensions, then
 * turns each row into element names followed by measure values. A caller builds a LineKey with one
 * element index per context dimension, calls addData once per measure cell, and reads the row back
 * through getOutputLine. The key's hashCode packs its indices into one number, and that number
 * also sets the order of keys.
 */
package com.obvezo.integration.tm1.data;

import com.obvezo.integration.tm1.peer.ImportPeer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * class to apply and store data for SPSS view
 * 
 */
public class SPSSData {
	
	/**
	 * Dimensions in key order; component i of a LineKey indexes into the elements of context entry
	 * i.
	 */
	private List<ImportPeer.DimInfo> context;
	private ImportPeer.DimInfo measure;
	/**
	 * Rows by key; addData holds this map's lock while it looks up or creates a row.
	 */
	private Map<LineKey, Line> lines;
	public static final String END_DATA_SEPARATOR = "end_of*import-from&tm1@to+tm1";
	
	/**
	 * Regex that matches a comma only when an even number of double quotes follows it up to the
	 * end of the input, so splitting with it keeps commas inside quoted fields.
	 */
	static final String CSV_SEPARATOR = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	
	public SPSSData(List<ImportPeer.DimInfo> context, ImportPeer.DimInfo measure) {
		this.context = context;
		this.measure = measure;
		lines = new HashMap<LineKey, Line>();
	}
	
	public void addData(LineKey key, ImportPeer.DimElement element, String value) {
		synchronized (lines) {
			Line line = lines.get(key);
			// The first value for a key creates a row with one null slot per measure element.
			if (line == null) {
				lines.put(key, new Line(measure.size()));
				line = lines.get(key);
			}
			line.setData(element, value);
		}
	}
	
	public int getTotalFieldCount() {
		return context.size()+2;
	}
	
	public List<String> getOutputLine(LineKey key) {
		List<String> output = new ArrayList<String>();
		output.addAll(key.getComponents());
		// The key must have been passed to addData first, or the lookup yields null and this
		// throws a NullPointerException.
		output.addAll(lines.get(key).getValues());
		return output;
	}
	
	public void clear() {
		lines = new HashMap<LineKey, Line>();
	}
	
	/**
	 * class to apply key in all-context of current cube
	 *
	 */
	class LineKey implements Comparable<LineKey> {
		
		private List<Integer> components;
		
		public LineKey() {
			components = new ArrayList<Integer>();
		}
		
		public void addComponent(int component) {
			components.add(component);
		}
		
		public List<String> getComponents() {
			List<String> output = new ArrayList<String>();
			for (int i=0;i<components.size();i++) {
				output.add(context.get(i).getElementAt(components.get(i)).getElementName());
			}
			return output;
		}
		
		public int hashCode() {
			if (components.size() == 0)
				return -1;
			else {
				int value = 0;
				int u = 1;
				// Reads the indices as digits of a mixed-radix number, last index least
				// significant; indices before the measure's field index are skipped. With indices
				// [1,2], field index 0 and sizes [3,4]: 2*1 + 1*4 = 6.
				for (int i=components.size()-1;i>=measure.getFieldIndex();i--) {
					value += components.get(i)*u;
					u *= context.get(i).size();
				}
				return value;
			}
		}

		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null || !(obj instanceof LineKey)) {
				return false;
			}
			LineKey key = (LineKey)obj;
			if (key.size() != this.size())
				return false;
			for (int i=0;i<this.size();i++) {
				if (!components.get(i).equals(key.components.get(i)))
					return false;
			}				
			return true;
		}
		
		private int size() {
			return components.size();
		}


		public int compareTo(LineKey o) {
			return Integer.compare(this.hashCode(), o.hashCode());
		}
	}
	
	/**
	 * class to apply a data line in current cube
	 */
	class Line {
		
		private List<String> values;
		
		public void setData(ImportPeer.DimElement element, String value) {
			// An element whose order lies outside the row is ignored.
			if (element.getOrder() < values.size())
				values.set(element.getOrder(), value);
		}

		private List<String> getValues() {
			return values;
		}
		
		private Line(int size) {
			values = new ArrayList<String>();
			while (values.size() < size) {
				values.add(null);
			}
		}
	}


}
