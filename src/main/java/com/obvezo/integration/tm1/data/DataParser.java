/*
 * Turns downloaded CSV blobs into output lines on a shared queue, running as its own thread. For
 * each blob name in turn it starts an Importer thread that writes the blob into a PipedWriter
 * connected to the reader this thread consumes, so download and parsing run concurrently. Each
 * line is split, unquoted, mapped to dimension elements and accumulated in SPSSData under a
 * LineKey; when the leading row elements change, the accumulated lines are flushed to dataBuffer.
 * The remainder is flushed at the end of each blob, and one END_DATA_SEPARATOR list is queued in
 * finally, even after a failure, so the consumer always sees the end.
 */
package com.obvezo.integration.tm1.data;

import com.obvezo.integration.common.ErrorCode;
import com.obvezo.integration.common.TracerManager;
import com.obvezo.integration.tm1.data.SPSSData.LineKey;
import com.obvezo.integration.tm1.peer.ImportPeer.DimElement;
import com.obvezo.integration.tm1.peer.ImportPeer.DimInfo;
import com.obvezo.integration.tm1.peer.Peer;
import com.obvezo.integration.tm1.session.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;

public class DataParser implements Runnable{
	/**
	 * Strips one leading and one trailing double quote from a token; the token "a"b" becomes a"b.
	 */
	static final String QUOTATION = "^\"|\"$";
	/**
	 * Stripped only from the first line of each blob.
	 */
	static final String UTF8_BOM = "\uFEFF";
	
	private Peer peer;
	private BlockingQueue<List<String>> dataBuffer;
	private SPSSData data;
	/**
	 * Keys are flushed in the order LineKey's comparison defines, and keys that compare equal are
	 * kept once.
	 */
	private Set<LineKey> keySet;
	private List<DimInfo> context;
	private DimInfo measure;
	/**
	 * Batch indexes of the previous line; null before the first line, and not reset between blobs.
	 */
	private List<Integer> lastBatchIndexes;
	private List<String> blobNames;
	private Server server;
	
	public DataParser(Peer peer, List<String> blobNames, BlockingQueue<List<String>> dataBuffer,
			List<DimInfo> rows, DimInfo column, Server server) {
		this.peer = peer;
		this.blobNames = blobNames;
		this.dataBuffer = dataBuffer;
		this.context = rows;
		this.measure = column;
		this.server = server;
		this.data = new SPSSData(rows, column);
		this.keySet = new TreeSet<LineKey>();
	}
	
	@Override
	public void run() {
		try {
			TracerManager.traceInfo(getClass(), "Parse data start.");
			for (String blobName : blobNames) {
				TracerManager.traceInfo(getClass(), "Parse " + blobName + " start.");
				// Importer closes the writer when it finishes, which makes readLine return null
				// and ends the loop below.
				PipedReader pr = new PipedReader();
				PipedWriter pw = new PipedWriter();
				pr.connect(pw);
				BufferedReader reader = new BufferedReader(pr);
				
				Importer importer = new Importer(peer, blobName, server, new BufferedWriter(pw));
				Thread readThread = new Thread(importer);
				readThread.start();
				
				// Cleared only after a line transforms without error, so while lines keep failing
				// the next one is still checked for a BOM.
				Boolean bom = true;
				String line = null;
				while((line = reader.readLine()) != null) {
					try {
						transform(line, bom);
						bom = false;
					} catch (Exception e) {
						TracerManager.traceError(getClass(), e);
					}
				}
				for (LineKey key : keySet) {
					try {
						dataBuffer.put(data.getOutputLine(key));
					} catch (InterruptedException e) {
						TracerManager.traceError(getClass(), e);
					}
				}
				// Both are cleared so the next blob starts with no carried-over lines.
				keySet.clear();
				data.clear();
				reader.close();
				TracerManager.traceInfo(getClass(), "Parse " + blobName + " end.");
			}
		} catch (Throwable t) {
			TracerManager.traceError(getClass(), t);
			peer.reportError(ErrorCode.systemException, t.getLocalizedMessage());
		} finally {
			List<String> eof = new ArrayList<String>();
			eof.add(SPSSData.END_DATA_SEPARATOR);
			try {
				dataBuffer.put(eof);
			} catch (InterruptedException e) {
				TracerManager.traceError(getClass(), "Add eof error");
			}
			TracerManager.traceInfo(getClass(), "Parse data end.");
		}
	}
	
	/**
	 * String.split drops trailing empty tokens, so a line ending in an empty value fails the count
	 * check; with four expected fields, a three-token line is traced and skipped.
	 */
	private void transform(String line, Boolean bom) throws Exception {
		if (bom && line.startsWith(UTF8_BOM)) {
			line = line.substring(1);
		}
		List<String> tokens = Arrays.asList(line.split(SPSSData.CSV_SEPARATOR));
		if (tokens.size() != data.getTotalFieldCount()) {
			TracerManager.traceError(getClass(), 
					"Field count error.(" + line + ")");
			return;
		}
		for (int i = 0; i < tokens.size(); i++) {
			tokens.set(i, tokens.get(i).replaceAll(QUOTATION, ""));
		}
		List<DimElement> rows = getRows(tokens);
		DimElement column = getColumn(tokens);
		String value = getValue(tokens);
		
		// The flush happens before the current line is added, so this line opens the new batch.
		List<Integer> batch = getBatchIndexes(rows);
		if (null != lastBatchIndexes) {
			if (!isSameBatch(lastBatchIndexes, batch)) {
				// write to buffer
				for (LineKey key : keySet) {
					try {
						dataBuffer.put(data.getOutputLine(key));
					} catch (InterruptedException e) {
						TracerManager.traceError(getClass(), e);
					}
				}
				keySet.clear();
				data.clear();
			}
		}
		lastBatchIndexes = batch;
		
		LineKey key = getLineKey(rows, column);
		if (null != key) {
			keySet.add(key);
			data.addData(key, column, value);
		}
	}

	/**
	 * The batch is the element orders of the rows before the measure's field index; with the
	 * measure at index 2 and row orders [3, 7, 1] it is [3, 7]. When the measure is at index 0 the
	 * batch is always [0], so nothing flushes until the blob ends.
	 */
	private List<Integer> getBatchIndexes(List<DimElement> rows) {
		List <Integer>batch = new ArrayList<Integer>();
		if (0 == measure.getFieldIndex()) {
			batch.add(0);
		} else {
			for (int i = 0; i < measure.getFieldIndex(); i++) {
				batch.add(rows.get(i).getOrder());
			}
		}
		return batch;
	}
	
	/**
	 * Compares element by element with equals, since the orders are boxed Integers.
	 */
	private boolean isSameBatch(List<Integer> batch1, List<Integer> batch2) {
		if (batch1.size() != batch2.size()) {
			return false;
		}
		for (int i = 0; i < batch1.size(); i++) {
			if (!batch1.get(i).equals(batch2.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The key uses only row element orders, not the column, so lines differing only in measure
	 * element merge into one output line through addData.
	 */
	private LineKey getLineKey(List<DimElement> rows, DimElement column) {
		LineKey key = data.new LineKey();
		for (int i = 0; i < rows.size(); i++) {
			key.addComponent(rows.get(i).getOrder());
		}
		return key;
	}
	
	/**
	 * Looks up each context dimension's token by its field index; an unmatched token throws with
	 * the whole token list, which run traces before skipping the line.
	 */
	private List<DimElement> getRows(List<String> tokens) throws Exception {
		List<DimElement> rows = new ArrayList<DimElement>();
		for (DimInfo dim: context) {
			DimElement row = dim.getElement(tokens.get(dim.getFieldIndex()));
			if (null == row) {
				throw new Exception(tokens.toString());
			}
			rows.add(row);
		}
		return rows;
	}
	
	private DimElement getColumn(List<String> tokens) throws Exception {
		DimElement column = measure.getElement(tokens.get(measure.getFieldIndex()));
		if (null == column) {
			throw new Exception(tokens.toString());
		}
		return column;
	}
	
	/**
	 * The value is always the last token.
	 */
	private String getValue(List<String> tokens) {
		return tokens.get(tokens.size() - 1);
	}
}
