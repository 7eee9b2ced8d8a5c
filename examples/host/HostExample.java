/*
 * Host example: plays the part of the SPSS-style data-mining program that loads this library, which is not
 * to be had here. It creates the peers as the host would and calls them in the host's order, printing what
 * each call returns and, where the error code is not 0, the code and its parameters.
 *
 * Run: HostExample URL SERVER USER PASSWORD CUBE VIEW EXPORT_FILE
 */
package host;

import com.ibm.json.java.JSONObject;
import com.obvezo.integration.tm1.peer.ExportPeer;
import com.obvezo.integration.tm1.peer.ImportPeer;
import com.obvezo.integration.tm1.peer.InteractorPeer;
import com.obvezo.integration.tm1.peer.Peer;

import java.util.Arrays;

public class HostExample {
	private static final String NEW_MEASURE = "Margin";

	public static void main(String[] args) throws Exception {
		String url = args[0], server = args[1], user = args[2], password = args[3], cube = args[4], view = args[5], file = args[6];

		InteractorPeer interactor = new InteractorPeer();
		print(interactor, "connect", interactor.connect(url));
		interactor.login(server, null, user, password);
		print(interactor, "login", "");
		print(interactor, "listServers", interactor.listServers());
		String cubeViews = interactor.listCubeViews(server);
		print(interactor, "listCubeViews", cubeViews);
		print(interactor, "listCubeDimensions", interactor.listCubeDimensions(server, cube));
		String measure = null;
		for (Object jCube : (Iterable<?>)JSONObject.parse(cubeViews).get("cubes")) {
			if (cube.equals(((JSONObject)jCube).get("name"))) {
				measure = (String)((JSONObject)jCube).get("measure");
			}
		}
		print(interactor, "listCubeDimensionElements", interactor.listCubeDimensionElements(server, cube, measure));
		print(interactor, "listViewDimensions", interactor.listViewDimensions(server, cube, view));

		ImportPeer importer = new ImportPeer();
		importer.connect(url);
		importer.login(server, null, user, password);
		print(importer, "getImportDataModel", importer.getImportDataModel(server, cube, view));
		importer.importTM1Data(server, cube, view);
		print(importer, "importTM1Data", "");
		if (importer.getErrorCode() == 0) {
			for (String[] record; (record = importer.getNextRecord()) != null; ) {
				print(importer, "getNextRecord", Arrays.toString(record));
			}
			importer.endImport();
			print(importer, "endImport", "");
		}

		ExportPeer exporter = new ExportPeer();
		exporter.connect(url);
		exporter.login(server, null, user, password);
		String measureDimension = exporter.getMeasureDimension(server, cube);
		print(exporter, "getMeasureDimension", measureDimension);
		print(exporter, "getDimensionsInfo", Arrays.toString(exporter.getDimensionsInfo(server, cube)));
		exporter.createElements(server, cube, measureDimension, new String[] { NEW_MEASURE }, new String[] { "" });
		print(exporter, "createElements", NEW_MEASURE);
		exporter.exportTM1Data(server, cube, file);
		exporter.endExport();
		print(exporter, "exportTM1Data and endExport", file);
	}

	private static void print(Peer peer, String call, String result) {
		System.out.println(call + ": " + result);
		if (peer.getErrorCode() != 0) {
			System.out.println("  error " + peer.getErrorCode() + " " + Arrays.toString(peer.getErrorParameters()));
		}
	}
}
