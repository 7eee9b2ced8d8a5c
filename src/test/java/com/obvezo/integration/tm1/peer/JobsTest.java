/*
 * Runs each job of the three peers against the inherited url and SERVER, using the inherited
 * helpers connected, values, importView and exportToSales. Interactor tests parse the returned
 * JSON and compare lists of names and ids, so order is checked too. Import tests check the data
 * model's fields and the records. Export tests check the measure dimension, element creation and
 * that exported values come back through a later import.
 */
package com.obvezo.integration.tm1.peer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * One test for each job that the peers offer, driven as the host drives them.
 */
public class JobsTest extends StandInCase {

	@Test
	public void connectReturnsTheServerVersion() {
		InteractorPeer peer = new InteractorPeer();
		// On success connect returns the server's version string and sets error code 0.
		assertEquals("11.8.01300.1", peer.connect(url));
		assertEquals(0, peer.getErrorCode());
	}

	@Test
	public void loginInTheDefaultAndInANamedCamNamespace() {
		InteractorPeer peer = new InteractorPeer();
		peer.connect(url);
		// A null namespace logs in without CAM; the same peer then logs into Finance through the
		// Corp namespace, and each login must leave code 0.
		peer.login(SERVER, null, "admin", "apple");
		assertEquals(0, peer.getErrorCode());
		peer.login("Finance", "Corp", "analyst", "pear");
		assertEquals(0, peer.getErrorCode());
	}

	@Test
	public void listServersWithTheNamespacesOfTheirSecurityMode() throws Exception {
		// Servers keep their listed order; Planning has an empty namespaces array, while Finance's
		// one namespace has id CAMbibus:Corp but name Corp.
		JSONArray servers = (JSONArray)JSONObject.parse(connected(new InteractorPeer()).listServers()).get("servers");
		assertEquals(Arrays.asList("Planning", "Finance"), values(servers, "name"));
		assertEquals(Arrays.asList(), values(((JSONObject)servers.get(0)).get("namespaces"), "id"));
		assertEquals(Arrays.asList("CAMbibus:Corp"), values(((JSONObject)servers.get(1)).get("namespaces"), "id"));
		assertEquals(Arrays.asList("Corp"), values(((JSONObject)servers.get(1)).get("namespaces"), "name"));
	}

	@Test
	public void listCubeViewsLeavesOutCubesWithoutMeasures() throws Exception {
		// Each cube object carries its measure dimension under "measure", the key HostExample
		// reads before calling listCubeDimensionElements.
		JSONArray cubes = (JSONArray)JSONObject.parse(connected(new InteractorPeer()).listCubeViews(SERVER)).get("cubes");
		assertEquals(Arrays.asList("Sales", "Budget"), values(cubes, "name"));
		assertEquals(Arrays.asList("SalesMeasure", "BudgetMeasure"), values(cubes, "measure"));
		assertEquals(Arrays.asList("Q1Sales"), values(((JSONObject)cubes.get(0)).get("views"), "name"));
	}

	@Test
	public void listCubeDimensionsInTheCubesOrder() throws Exception {
		JSONObject dims = JSONObject.parse(connected(new InteractorPeer()).listCubeDimensions(SERVER, "Sales"));
		// The measure dimension comes last, after Region, Product and Month.
		assertEquals(Arrays.asList("Region", "Product", "Month", "SalesMeasure"), values(dims.get("dimensions"), "name"));
	}

	@Test
	public void listCubeDimensionElementsInIndexOrder() throws Exception {
		// Each element's id sits at the same position as its name.
		JSONObject elements = JSONObject.parse(connected(new InteractorPeer()).listCubeDimensionElements(SERVER, "Sales", "Product"));
		assertEquals(Arrays.asList("Bikes", "Helmets", "Gloves"), values(elements.get("elements"), "name"));
		assertEquals(Arrays.asList("pr-b", "pr-h", "pr-g"), values(elements.get("elements"), "id"));
	}

	@Test
	public void listViewDimensionsWithTheirElementsAndOrder() throws Exception {
		JSONObject view = JSONObject.parse(connected(new InteractorPeer()).listViewDimensions(SERVER, "Sales", "Q1Sales"));
		// The view splits into title, column and row arrays, and order numbers each dimension
		// across all three: Region 0, Product 1, Month 2, SalesMeasure 3.
		JSONObject title = (JSONObject)((JSONArray)view.get("title")).get(0);
		assertEquals("Month", title.get("name"));
		assertEquals("Jan", title.get("selected_element"));
		assertEquals(2L, title.get("order"));
		assertEquals(Arrays.asList("Jan", "Feb"), values(title.get("elements"), "name"));
		assertEquals(Arrays.asList("SalesMeasure"), values(view.get("column"), "name"));
		assertEquals(Arrays.asList(3L), values(view.get("column"), "order"));
		assertEquals(Arrays.asList("Region", "Product"), values(view.get("row"), "name"));
		assertEquals(Arrays.asList(0L, 1L), values(view.get("row"), "order"));
		// the subset lists Helmets first: elements come in their dimension's index order
		assertEquals(Arrays.asList("Bikes", "Helmets"), values(((JSONObject)((JSONArray)view.get("row")).get(1)).get("elements"), "name"));
	}

	@Test
	public void importDataModelHasTheContextFieldsThenTheMeasures() {
		ImportPeer peer = connected(new ImportPeer());
		String model = peer.getImportDataModel(SERVER, "Sales", "Q1Sales");
		assertEquals(0, peer.getErrorCode());
		// count 5 is the three context fields Region, Product and Month plus the measures Units
		// and Revenue; the regex collects each name attribute in document order.
		assertTrue(model, model.contains("count=\"5\""));
		List<String> fields = new ArrayList<String>();
		for (Matcher field = Pattern.compile(" name=\"(\\w+)\"").matcher(model); field.find(); ) {
			fields.add(field.group(1));
		}
		assertEquals(Arrays.asList("Region", "Product", "Month", "Units", "Revenue"), fields);
	}

	/**
	 * Each record is the row's three elements followed by one string per measure, and the order of
	 * the records is checked as well.
	 */
	@Test
	public void importGivesOneRecordPerRowWithItsMeasureValues() {
		// cells outside the view's subsets (Gloves, West) are left out; a row without Revenue has null there
		assertEquals(Arrays.asList(
				Arrays.asList("North", "Helmets", "Feb", "40", "1200"),
				Arrays.asList("North", "Bikes", "Jan", "12", "3600"),
				Arrays.asList("South", "Bikes", "Jan", "7", null)),
				importView("Sales", "Q1Sales"));
	}

	@Test
	public void measureDimensionAndDimensionsInfo() {
		ExportPeer peer = connected(new ExportPeer());
		// getDimensionsInfo gives the same order as listCubeDimensions, measure dimension last.
		assertEquals("SalesMeasure", peer.getMeasureDimension(SERVER, "Sales"));
		assertArrayEquals(new String[] { "Region", "Product", "Month", "SalesMeasure" }, peer.getDimensionsInfo(SERVER, "Sales"));
		assertEquals(0, peer.getErrorCode());
	}

	@Test
	public void createdElementIsListedOnANewConnection() throws Exception {
		ExportPeer peer = connected(new ExportPeer());
		// Units already exists, so only Margin is appended and the list grows from two to three
		// with no repeat.
		peer.createElements(SERVER, "Sales", "SalesMeasure", new String[] { "Units", "Margin" }, new String[] { "", "" });
		assertEquals(0, peer.getErrorCode());
		JSONObject elements = JSONObject.parse(connected(new InteractorPeer()).listCubeDimensionElements(SERVER, "Sales", "SalesMeasure"));
		assertEquals(Arrays.asList("Units", "Revenue", "Margin"), values(elements.get("elements"), "name"));
	}

	@Test
	public void exportedValuesAreReadBackByAnImport() throws Exception {
		// Quoted and bare fields both parse; each line is Region, Product, Month, measure, value.
		// Revenue 3900 replaces 3600 while Units 12 stays, and South Helmets Feb gets Units 25
		// with no Revenue.
		assertEquals(0, exportToSales("\"South\",\"Helmets\",\"Feb\",\"Units\",25\nNorth,Bikes,Jan,Revenue,3900\n"));
		List<List<String>> records = importView("Sales", "Q1Sales");
		assertTrue(records.toString(), records.contains(Arrays.asList("North", "Bikes", "Jan", "12", "3900")));
		assertTrue(records.toString(), records.contains(Arrays.asList("South", "Helmets", "Feb", "25", null)));
	}
}
