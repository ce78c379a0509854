/*
 * Staged results live only in this JVM's static map, so they are lost on restart and are not
 * shared between processes. Each saveTmpMainRecord call first purges records older than thirty
 * minutes and then creates the record if it is absent. saveChunk needs that record to exist, and
 * getResult takes chunks off in arrival order.
 */
package kd.isc.iscb.util.connector.server;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 暂存未能及时交给请求方的结果：按结果 id 在内存中保存一条主记录和依次到达的 JSON 分块，
 * get_result 每次取走一块，取到最后一块（无后续）时删除主记录。
 */
public class SerializableResultManager {

	/**
	 * Thirty minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
	 */
	private static final long EXPIRE = 30 * 60 * 1000L;
	private static final Map<String, Record> records = new ConcurrentHashMap<String, Record>();

	private static final class Record {
		/**
		 * Age is counted from when the record was created, not from its latest chunk.
		 */
		final long time = System.currentTimeMillis();
		final ConcurrentLinkedQueue<Object[]> chunks = new ConcurrentLinkedQueue<Object[]>();
	}

	public static void saveTmpMainRecord(ConnectorContext ctx, String id) {
		removeExpired(EXPIRE);
		// putIfAbsent keeps an existing record, and the chunks already queued in it, when the same
		// id is registered again.
		records.putIfAbsent(id, new Record());
	}

	public static void saveChunk(ConnectorContext ctx, String id, int index, byte[] chunk, boolean hasMore) {
		Record r = records.get(id);
		if (r == null)
			throw new IscBizException("结果（" + id + "）不存在或已过期，无法保存第" + index + "块。");
		r.chunks.add(new Object[] { chunk, hasMore });
	}

	public static Object getResult(ConnectorContext ctx, String id) {
		Record r = records.get(id);
		if (r == null)
			throw new IscBizException("结果（" + id + "）不存在或已过期。");
		Object[] chunk = r.chunks.poll();
		if (chunk == null)
			return null;
		// A chunk flagged as having no successor ends the result, so the record is removed before
		// that last chunk is decoded and returned; a later call with the same id throws.
		if (!(Boolean) chunk[1])
			records.remove(id);
		return Json.toObject(new String((byte[]) chunk[0], D.UTF_8));
	}

	public static void removeResult(ConnectorContext ctx, String id) {
		records.remove(id);
	}

	/** 删除早于 age 毫秒的暂存结果，返回删除的条数。 */
	public static int removeExpired(long age) {
		long limit = System.currentTimeMillis() - age;
		int n = 0;
		for (Iterator<Record> it = records.values().iterator(); it.hasNext();) {
			if (it.next().time < limit) {
				it.remove();
				n++;
			}
		}
		return n;
	}
}
