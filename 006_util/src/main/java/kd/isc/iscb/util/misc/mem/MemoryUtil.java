/*
 * Caps collection sizes for scripts: the check throws IscBizException when a non-null collection
 * holds more elements than a limit read from a system property.
 */
package kd.isc.iscb.util.misc.mem;

import java.util.Collection;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 脚本内存保护：集合元素个数不得超过系统属性 ISC_MAX_COLLECTION_SIZE（缺省 1000000）。
 */
public final class MemoryUtil {

	public static final String MAX_COLLECTION_SIZE = "ISC_MAX_COLLECTION_SIZE";

	public static int getMaxCollectionSize() {
		// Read on each call; a missing or non-numeric value gives 1000000.
		return Integer.getInteger(MAX_COLLECTION_SIZE, 1000000);
	}

	public static void checkCollectionMemorySize(Collection<?> c, RuntimeContext ctx) {
		int max = getMaxCollectionSize();
		if (c != null && c.size() > max)
			throw new IscBizException("集合元素个数（" + c.size() + "）超过上限（" + max + "），请减少数据量或调整系统属性 " + MAX_COLLECTION_SIZE + "。");
	}
}
