/*
 * A contract for checking a microservice factory class name, which returns a CheckResult.
 */
package kd.isc.iscb.platform.core.mservice.check;

/**
 * 微服务工厂类全路径名检查器
 */
public interface MserviceChecker {

	CheckResult check(String factoryName);
}
