/*
 * Describes a cube view as an XML field list: one string, discrete field for each non-measure
 * dimension in the cube's dimension order, followed by one real, continuous field for each element
 * in the view's subset of the measure dimension. Fields are kept in four index-aligned lists
 * filled by addField, and toString serializes them to a UTF-8 XML string. Serialization failures
 * are traced and reported to the peer, and toString then returns "".
 */
package com.obvezo.integration.tm1.data;

import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.peer.Peer;
import com.obvezo.integration.tm1.session.Cube;
import com.obvezo.integration.tm1.session.SessionException;
import com.obvezo.integration.tm1.session.View;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataModel{
	/**
	 * Receives any error raised while toString builds or serializes the XML.
	 */
	private Peer peer;
	
	/**
	 * Entry i of each of the four lists describes the same field; addField appends to all four
	 * together to keep them aligned.
	 */
	private List<String> fieldNames = new ArrayList<String>();
	private List<String> fieldTypes = new ArrayList<String>();
	private List<String> fieldMeasures = new ArrayList<String>();
	private List<String> fieldLables = new ArrayList<String>();
	
	private DataModel(Peer peer) {
		this.peer = peer;
	}
	
	/**
	 * With dimensions [Region, Product, Measures], measure dimension Measures and subset [Sales,
	 * Cost], the fields are Region and Product as string, then Sales and Cost as real, each named
	 * and labelled by its id.
	 */
	public static DataModel createDataModel(Peer peer, Cube cube, View view) throws SessionException {
		DataModel dm = new DataModel(peer);

		List<String> dimIds = cube.getDimensionOrder();
		String measureDimension = cube.getMeasureDimension();

		// The measure dimension is skipped here because its elements become individual fields
		// below.
		for (String dimId : dimIds) {
			if (dimId.equals(measureDimension))
				continue;
			dm.addField(dimId, "string", "discrete", dimId);
		}

		List<String> elmIds = view.getSubset(measureDimension).listElements();
		for (String elmId : elmIds) {
			dm.addField(elmId, "real", "continuous", elmId);
		}

		return dm;
	}
	 
    public void addField(String fieldName, String fieldType, String fieldMeasure, String fieldLable) {
    	fieldNames.add(fieldName);
    	fieldTypes.add(fieldType);
    	fieldMeasures.add(fieldMeasure);
    	fieldLables.add(fieldLable);
    }

	/**
	 * Produces DataModel > Fields (caseSensitive="true", count = number of fields) > one Field per
	 * entry with name, storage, measure and a fixed role="input".
	 */
	@Override
	public String toString() {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root element
			Document doc = docBuilder.newDocument();
			Element root = doc.createElement("DataModel");
			doc.appendChild(root);

			Element fields = doc.createElement("Fields");
			fields.setAttribute("caseSensitive", "true");
			fields.setAttribute("count", String.valueOf(fieldNames.size()));
			root.appendChild(fields);
			for (int i = 0; i < fieldNames.size(); i++) {
				Element field = doc.createElement("Field");
				field.setAttribute("name", fieldNames.get(i));
				field.setAttribute("storage", fieldTypes.get(i));
				field.setAttribute("measure", fieldMeasures.get(i));
				field.setAttribute("role", "input");
				fields.appendChild(field);
			}

			// serialize the document to a UTF-8 string
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(outStream);
			// The transformer writes UTF-8 bytes into memory, and toString("UTF-8") decodes them
			// with the same charset.
			transformer.transform(source, result);

			return outStream.toString("UTF-8");
		} catch (ParserConfigurationException e) {
			TracerManager.traceError(getClass(), e);
			peer.reportError(ErrorCode.systemException, e.getLocalizedMessage());
		} catch (TransformerConfigurationException e) {
			TracerManager.traceError(getClass(), e);
			peer.reportError(ErrorCode.systemException, e.getLocalizedMessage());
		} catch (TransformerException e) {
			TracerManager.traceError(getClass(), e);
			peer.reportError(ErrorCode.systemException, e.getLocalizedMessage());
		} catch (UnsupportedEncodingException e) {
			TracerManager.traceError(getClass(), e);
			peer.reportError(ErrorCode.systemException, e.getLocalizedMessage());
		}
		return "";
	}
}
