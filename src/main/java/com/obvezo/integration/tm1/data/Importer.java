/*
 * Downloads one named blob through the server into the given writer on its own thread, reporting a
 * SessionException to the peer as is and any other failure as systemException. The writer is
 * closed in finally whatever happens, which is how the reading side learns that the data has
 * ended.
 */
package com.obvezo.integration.tm1.data;

import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.peer.Peer;
import com.obvezo.integration.tm1.session.Server;
import com.obvezo.integration.tm1.session.SessionException;

import java.io.BufferedWriter;
import java.io.IOException;

public class Importer implements Runnable{
	private Peer peer;
	private String blobName;
	private BufferedWriter blobDataWriter;
	private Server server;
	
	public Importer(Peer peer, String blobName, Server server, BufferedWriter blobDataWriter) {
		this.peer = peer;
		this.blobName = blobName;
		this.server = server;
		this.blobDataWriter = blobDataWriter;
	}

	@Override
	public void run() {
		try {
			TracerManager.traceInfo(getClass(), "download " + blobName + " start.");
			server.downloadBlob(blobName, blobDataWriter);
		} catch (SessionException e) {
			TracerManager.traceError(getClass(), e);
			peer.reportError(e);
		} catch (Throwable e) {
			TracerManager.traceError(getClass(), e);
			peer.reportError(ErrorCode.systemException, e.getLocalizedMessage());
		} finally {
			TracerManager.traceInfo(getClass(), "download " + blobName + " end.");
			
			// Closing even after a failure lets the reader on the other end reach a normal end of
			// stream instead of waiting for more data.
			try {
				blobDataWriter.close();
			} catch (IOException e) {
				TracerManager.traceError(getClass(), e);
				peer.reportError(ErrorCode.systemException, e.getLocalizedMessage());
			}
			
		}
	}

}
