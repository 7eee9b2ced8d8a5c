package com.obvezo.integration.tm1.peer;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

import tm1stub.TM1StandIn;

/**
 * Starts a fresh TM1 stand-in, loaded from stubs/tm1-data.json, on a free loopback port for each test.
 */
public abstract class StandInCase {
	static final String SERVER = "Planning";

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	TM1StandIn standIn;
	String url;

	@Before
	public void startStandIn() throws IOException {
		// Port 0 takes a free port. Data is reloaded for each test, so exported values and created
		// elements never carry over.
		standIn = new TM1StandIn(0, "stubs/tm1-data.json");
		url = standIn.getURL();
	}

	@After
	public void stopStandIn() {
		standIn.stop();
	}

	<P extends Peer> P connected(P peer) {
		peer.connect(url);
		peer.login(SERVER, null, "admin", "apple");
		return peer;
	}

	/** Imports a view through a new ImportPeer: its records, in the order read. */
	List<List<String>> importView(String cube, String view) {
		ImportPeer peer = connected(new ImportPeer());
		peer.importTM1Data(SERVER, cube, view);
		List<List<String>> records = new ArrayList<List<String>>();
		// getNextRecord returns null after the last record.
		for (String[] record; (record = peer.getNextRecord()) != null; ) {
			records.add(Arrays.asList(record));
		}
		// endImport removes the import's blobs from the server.
		peer.endImport();
		return records;
	}

	/** Exports the lines as a data file of the Sales cube through a new ExportPeer: its error code. */
	int exportToSales(String lines) throws IOException {
		File file = File.createTempFile("export", ".csv");
		file.deleteOnExit();
		Files.write(file.toPath(), lines.getBytes("UTF-8"));
		ExportPeer peer = connected(new ExportPeer());
		peer.exportTM1Data(SERVER, "Sales", file.getPath());
		// The code returned is the one left after endExport.
		peer.endExport();
		return peer.getErrorCode();
	}

	/** The values of a key in each item of a JSON array. */
	static List<Object> values(Object array, String key) {
		List<Object> values = new ArrayList<Object>();
		for (Object item : (JSONArray)array) {
			values.add(((JSONObject)item).get(key));
		}
		return values;
	}
}
