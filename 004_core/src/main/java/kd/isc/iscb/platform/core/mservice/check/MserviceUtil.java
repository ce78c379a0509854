/*
 * Routes a factory-name check to the checker registered for a service type in a static map filled
 * once at class load; unknown or null types throw IllegalArgumentException instead of producing a
 * failed result.
 */
package kd.isc.iscb.platform.core.mservice.check;

import java.util.HashMap;
import java.util.Map;

public class MserviceUtil {

	/**
	 * Keys are case-sensitive; isc and biz map to separate instances that apply the same
	 * dotted-segment rule.
	 */
	private static Map<String, MserviceChecker> checkerMap = new HashMap<String, MserviceChecker>();

	static {
		checkerMap.put("isv", new IsvChecker());
		checkerMap.put("isc", new BizChecker());
		checkerMap.put("biz", new BizChecker());
		checkerMap.put("bos", new BosChecker());
	}

	private static MserviceChecker getChecker(String serviceType) {
		MserviceChecker mserviceChecker = checkerMap.get(serviceType);
		if (mserviceChecker != null) {
			return mserviceChecker;
		}
		throw new IllegalArgumentException("不支持的微服务类型：" + serviceType);
	}

	/**
	 * 检查声明的微服务工厂类全路径名与微服务类型是否匹配
	 * 
	 * @param serviceType 微服务类型
	 * @param factoryName 微服务类全路径名
	 * @return 检查结果
	 */
	public static CheckResult checkFactory(String serviceType, String factoryName) {
		return getChecker(serviceType).check(factoryName);
	}
}
