package kd.isc.iscb.platform.core.connector;

/**
 * 以脚本扩展（登录、调用、测试脚本）的连接器工厂
 */
public interface ExtensibleConnectionFactory extends ConnectionFactory {
}
