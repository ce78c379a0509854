/*
 * Accepts any extension factory class name ending in .ServiceFactory and fails everything else; a
 * null name throws a NullPointerException from endsWith.
 */
package kd.isc.iscb.platform.core.mservice.check;

public class IsvChecker implements MserviceChecker {

	@Override
	public CheckResult check(String factoryName) {
		// 检查格式，须以.ServiceFactory结尾
		if (!factoryName.endsWith(".ServiceFactory")) {
			return new CheckResult(false, "二开微服务工厂类全路径名不合法，应以.ServiceFactory结尾，cloudId为ServiceFactory类限定前缀。");
		}
		return new CheckResult();
	}

}
