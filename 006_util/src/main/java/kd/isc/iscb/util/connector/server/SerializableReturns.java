package kd.isc.iscb.util.connector.server;

import java.util.Map;
import java.util.UUID;

import kd.isc.iscb.util.data.Null;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.misc.Json;

/**
 * Holds the results of one command under a random 32-character hex id, a UUID without dashes. The
 * first setResult is kept in memory for a getResult waiting on this object's monitor. Once
 * getResult has returned or timed out, each later result is serialized to JSON and stored as a
 * numbered chunk through SerializableResultManager, after a main record for the id is saved once.
 */
public class SerializableReturns implements Returns {
	private String id;
	private boolean has_consumer = true;
	private Object result = null;
	private int index = 0;
	private ConnectorContext ctx;
	private boolean hasHeader = false;

	public SerializableReturns(ConnectorContext ctx) {
		this.ctx = ctx;
		id = UUID.randomUUID().toString().replace("-", "");
	}

	@Override
	public synchronized void setResult(Map<String, Object> result, boolean hasMore) {
		// Writes the paging flags into the caller's own map before storing it.
		result.put("$has_more", hasMore);
		result.put("$id", id);
		setResult(result);
	}

	@Override
	public synchronized void setResult(Object result) {
		Object wrapped = Null.wrap(result);
		// If setResult comes before getResult, the value stays here and getResult returns it
		// without waiting.
		if (has_consumer) {
			has_consumer = false;
			this.result = wrapped;
			notifyAll();
		} else {
			try {
				saveHeaderIfNotExisted();
				boolean hasMore = hasMoreData(result);
				byte[] chunk = Json.toString(wrapped).getBytes(D.UTF_8);
				// index starts from 0 and is pre-incremented, so stored chunks are numbered 1, 2,
				// 3 and so on.
				SerializableResultManager.saveChunk(ctx, id, ++index, chunk, hasMore);
			} catch (Throwable e) {
				ctx.logger("Returns.setResult() failed.", e);
				throw D.e(e);
			}
		}
	}

	private boolean hasMoreData(Object result) {
		if (result instanceof Map) {
			return D.x(((Map<?, ?>) result).get("$has_more"));
		}
		return false;
	}

	@Override
	public String getId() {
		return id;
	}

	public ConnectorContext getContext() {
		return ctx;
	}

	@Override
	public synchronized Object getResult() {
		if (result != null)
			return result;

		try {
			// A notifyAll from setResult ends the wait early. On timeout the main record is saved
			// so that later chunks have one.
			wait(getTimeOut());
			if (result == null)
				saveHeaderIfNotExisted();

			return result;
		} catch (InterruptedException e) {
			throw CommonError.THREAD_INTERRUPTED.wrap(e);
		} finally {
			// Cleared even when a result was returned, so every later setResult goes to storage.
			has_consumer = false;
		}
	}

	public static int getTimeOut() {
		int i = D.i(System.getProperty("ISC_RPC_TIMEOUT"));
		// A value of 0 or less gives 15000, 500 is raised to 1000, and 30000 is kept as 30000.
		return i > 0 ? Math.max(1000, i) : 15000;
	}

	private synchronized void saveHeaderIfNotExisted() {
		if (!hasHeader) {
			SerializableResultManager.saveTmpMainRecord(ctx, id);
			hasHeader = true;
		}
	}
}
