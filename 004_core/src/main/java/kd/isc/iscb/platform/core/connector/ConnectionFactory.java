/*
 * Implementations open a connection wrapper from a configuration and test an open one.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 连接器工厂：按连接配置创建连接
 */
public interface ConnectionFactory {

    ConnectionWrapper create(DynamicObject cfg);

    void test(ConnectionWrapper cn);
}
