/*
 * Connector error messages as String.format patterns; create fills the %s slots in argument order
 * and returns an IscBizException, with the given cause when one is passed first.
 */
package kd.isc.iscb.platform.core.connector;

import kd.isc.iscb.util.except.IscBizException;

public enum ConnectorError {

    KAFKA_CONNECT_ERROR("连接Kafka服务器【%s（%s）】失败：%s"),
    CONNECTION_NOT_FOUND("连接配置（id=%s）不存在或已被删除。"),
    FACTORY_CREATE_ERROR("连接类型【%s】的工厂类（%s）创建失败：%s"),
    RES_NO_LICENSE("当前资源没有许可，不允许打开连接【%s（%s）】，请联系管理员购买集成服务云的许可。");

    private final String format;

    ConnectorError(String format) {
        this.format = format;
    }

    public RuntimeException create(Throwable cause, Object... args) {
        return new IscBizException(String.format(format, args), cause);
    }

    public RuntimeException create(Object... args) {
        return new IscBizException(String.format(format, args));
    }
}
