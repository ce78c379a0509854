/*
 * Accepts a business microservice factory class name when splitting on dots yields at least five
 * segments; the segments' contents are not inspected.
 */
package kd.isc.iscb.platform.core.mservice.check;

/**
 * 业务微服务检查器，支持以下格式：
 * <pre>kd.s1.s2.servicehelper.ServiceFactory
 * kd.s1.s2.servicehelper.s3.ServiceFactory
 * </pre>
 */
public class BizChecker implements MserviceChecker {

	@Override
	public CheckResult check(String factoryName) {
		// The dot is escaped because split takes a regex; kd.s1.s2.servicehelper.ServiceFactory
		// gives five parts and passes.
		String[] splits = factoryName.split("\\.");
		// 检查格式，kd.s1.s2.servicehelper{.s3}.ServiceFactory
		if (splits.length < 5) {
			return new CheckResult(false, "业务微服务工厂类全路径名不合法，应为kd.s1.s2.servicehelper.ServiceFactory，s1为cloudId，s2为appId");
		}
		return new CheckResult();
	}

}
