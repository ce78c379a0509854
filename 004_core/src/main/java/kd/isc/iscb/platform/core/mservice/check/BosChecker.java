/*
 * Accepts only the exact platform factory name kd.bos.service.ServiceFactory; any other value,
 * including null, yields a failed CheckResult.
 */
package kd.isc.iscb.platform.core.mservice.check;

public class BosChecker implements MserviceChecker {

	@Override
	public CheckResult check(String factoryName) {
		if ("kd.bos.service.ServiceFactory".equals(factoryName)) {
			return new CheckResult();
		}
		return new CheckResult(false, "平台微服务工厂类全路径名为：kd.bos.service.ServiceFactory");
	}

}
