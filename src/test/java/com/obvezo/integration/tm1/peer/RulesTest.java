/*
 * Checks the error codes and side rules the peers rely on: refused logins, calls made before
 * connect, unknown names, bad URLs, subset lookups in ResourceManager, bodiless 201 and 204
 * answers in Client, and the blobs that imports and exports leave on the server. blobsOnServer
 * lists blob names through a new ResourceManager on each call.
 */
package com.obvezo.integration.tm1.peer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.restclient.Client;
import com.obvezo.integration.tm1.resources.ResourceEntry;
import com.obvezo.integration.tm1.resources.ResourceException;
import com.obvezo.integration.tm1.resources.ResourceManager;
import com.obvezo.integration.tm1.resources.tm1.server.Subset;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules and error paths that the peers' jobs rest on.
 */
public class RulesTest extends StandInCase {

	private List<String> blobsOnServer() throws Exception {
		List<String> names = new ArrayList<String>();
		for (ResourceEntry blob : new ResourceManager(url).getBlobs(SERVER).getEntries()) {
			names.add(blob.getName());
		}
		return names;
	}

	@Test
	public void refusedLoginIsUnauthorized() {
		InteractorPeer peer = new InteractorPeer();
		peer.connect(url);
		// A wrong password, and a CAM user sent to the Native namespace, each give unauthorized on
		// the same peer.
		peer.login(SERVER, null, "admin", "banana");
		assertEquals(ErrorCode.unauthorized.getValue(), peer.getErrorCode());
		// the CAM user is not a user of the TM1 namespace
		peer.login(SERVER, "Native", "analyst", "pear");
		assertEquals(ErrorCode.unauthorized.getValue(), peer.getErrorCode());
	}

	@Test
	public void callsBeforeConnectAreNotConnected() {
		InteractorPeer peer = new InteractorPeer();
		// Without connect, login and listServers set notConnected and listServers returns an empty
		// string; ImportPeer's getImportDataModel does the same.
		peer.login(SERVER, null, "admin", "apple");
		assertEquals(ErrorCode.notConnected.getValue(), peer.getErrorCode());
		assertEquals("", peer.listServers());
		assertEquals(ErrorCode.notConnected.getValue(), peer.getErrorCode());
		ImportPeer importer = new ImportPeer();
		assertEquals("", importer.getImportDataModel(SERVER, "Sales", "Q1Sales"));
		assertEquals(ErrorCode.notConnected.getValue(), importer.getErrorCode());
	}

	@Test
	public void unknownServerCubeAndViewAreReportedByName() {
		InteractorPeer peer = connected(new InteractorPeer());
		// The single error parameter is the dotted path of the missing name: .Nowhere with nothing
		// before the dot for a server, Planning.Costs for a cube, Planning.Sales.Q9 for a view.
		peer.listCubeViews("Nowhere");
		assertEquals(ErrorCode.serverNotFound.getValue(), peer.getErrorCode());
		assertArrayEquals(new String[] { ".Nowhere" }, peer.getErrorParameters());
		peer.listCubeDimensions(SERVER, "Costs");
		assertEquals(ErrorCode.cubeNotFound.getValue(), peer.getErrorCode());
		assertArrayEquals(new String[] { "Planning.Costs" }, peer.getErrorParameters());
		peer.listViewDimensions(SERVER, "Sales", "Q9");
		assertEquals(ErrorCode.viewNotFound.getValue(), peer.getErrorCode());
		assertArrayEquals(new String[] { "Planning.Sales.Q9" }, peer.getErrorParameters());
	}

	@Test
	public void aDimensionOutsideAPartOfTheViewIsSubsetNotFound() {
		ResourceManager resources = new ResourceManager(url);
		// Q1Sales has Month as its title and Region as a row. Asking for Region as title or
		// column, or for Month as row, throws a ResourceException whose code is the subsetNotFound
		// enum constant.
		assertEquals(ErrorCode.subsetNotFound, assertThrows(ResourceException.class,
				() -> resources.getTitleElement(SERVER, "Sales", "Q1Sales", "Region", "North")).getErrorCode());
		assertEquals(ErrorCode.subsetNotFound, assertThrows(ResourceException.class,
				() -> resources.getColumnElement(SERVER, "Sales", "Q1Sales", "Region", "North")).getErrorCode());
		assertEquals(ErrorCode.subsetNotFound, assertThrows(ResourceException.class,
				() -> resources.getRowElement(SERVER, "Sales", "Q1Sales", "Month", "Jan")).getErrorCode());
	}

	@Test
	public void aDimensionsSubsetReadsItsDimensionBeforeAnyParse() throws Exception {
		// The first subset in the Product dimension's own list answers getDimensionName without
		// any earlier parse() call.
		Subset gear = (Subset)new ResourceManager(url).getSubsets(SERVER, "Product").getEntries().get(0);
		assertEquals("Product", gear.getDimensionName());
	}

	@Test
	public void createdAndNoContentAnswersAreSuccesses() throws Exception {
		// Port 0 lets the system pick a free port. The handler answers POST with 201 and any other
		// method with 204, both with no body (length -1), and post and delete must each return an
		// empty string.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 204, -1);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("", new Client(base).post(base + "/blobs(x)", "{}"));
			assertEquals("", new Client(base).delete(base + "/blob(x)"));
		} finally {
			// Stopped in finally, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void badURLsFailToConnect() throws Exception {
		InteractorPeer peer = new InteractorPeer();
		// A string that is not a URL gives illegalURL and an empty result.
		assertEquals("", peer.connect("no url at all"));
		assertEquals(ErrorCode.illegalURL.getValue(), peer.getErrorCode());
		// A port taken and then closed has no listener, so connecting to it gives
		// pmsystemException.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		peer.connect("http://127.0.0.1:" + closedPort);
		assertEquals(ErrorCode.pmsystemException.getValue(), peer.getErrorCode());
	}

	@Test
	public void exportLineNamingAnUnknownElementIsAMinorError() throws Exception {
		// East is not a Region element, so its line fails and the export ends with
		// processMinorError instead of 0. South Bikes Jan then reads Units 7 and Revenue 2100 as
		// the third record.
		assertEquals(ErrorCode.processMinorError.getValue(), exportToSales("East,Bikes,Jan,Units,3\nSouth,Bikes,Jan,Revenue,2100\n"));
		// the good line is written all the same, and the upload is removed
		assertEquals(Arrays.asList("South", "Bikes", "Jan", "7", "2100"), importView("Sales", "Q1Sales").get(2));
		assertEquals(Arrays.asList(), blobsOnServer());
	}

	@Test
	public void createElementsOnlyIntoTheCubesMeasureDimension() throws Exception {
		ExportPeer peer = connected(new ExportPeer());
		// Region is not the measure dimension of Sales: the call reports code 0, yet East is not
		// added.
		peer.createElements(SERVER, "Sales", "Region", new String[] { "East" }, new String[] { "" });
		assertEquals(0, peer.getErrorCode());
		String regions = connected(new InteractorPeer()).listCubeDimensionElements(SERVER, "Sales", "Region");
		assertFalse(regions, regions.contains("East"));
	}

	@Test
	public void importWritesOneBlobPerElementOnlyPastTwoContextDimensions() throws Exception {
		ImportPeer budget = connected(new ImportPeer());
		budget.importTM1Data(SERVER, "Budget", "BudgetView");
		// The Budget import leaves one blob and the Sales import adds two; the second and third
		// names differ only in a final _1 and _2.
		assertEquals(1, blobsOnServer().size());
		ImportPeer sales = connected(new ImportPeer());
		sales.importTM1Data(SERVER, "Sales", "Q1Sales");
		// one blob for each Region of the view, named by its index
		List<String> blobs = blobsOnServer();
		assertEquals(3, blobs.size());
		assertEquals(blobs.get(1).replaceAll("_1$", "_2"), blobs.get(2));
		// endImport on each peer removes its blobs, and Budget still reads Rent 1500 and Salaries
		// 8200.
		budget.endImport();
		sales.endImport();
		assertEquals(Arrays.asList(), blobsOnServer());
		assertEquals(Arrays.asList(Arrays.asList("Rent", "1500"), Arrays.asList("Salaries", "8200")), importView("Budget", "BudgetView"));
	}

	@Test
	public void cancelImportRemovesItsBlobs() throws Exception {
		ImportPeer peer = connected(new ImportPeer());
		peer.importTM1Data(SERVER, "Sales", "Q1Sales");
		// Two blobs exist after the Sales import, and cancelImport alone removes both.
		assertEquals(2, blobsOnServer().size());
		peer.cancelImport();
		assertEquals(Arrays.asList(), blobsOnServer());
	}
}
