/*
 * Supplies fixed combo items for message server types.
 */
package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/**
 * 界面绑定的预置数据
 */
public class InitBindDataUtil {

    /**
     * 预置的消息服务器类型（值为连接类型编码）
     */
    public static List<ComboItem> getDefaultMq() {
        // A new list is built on each call; each of the five items pairs a caption with a
        // connection type code.
        List<ComboItem> list = new ArrayList<ComboItem>();
        list.add(new ComboItem("Kafka", "kafka"));
        list.add(new ComboItem("RabbitMQ", "rabbitmq"));
        list.add(new ComboItem("RocketMQ", "rocketmq"));
        list.add(new ComboItem("MQS", "mqs"));
        list.add(new ComboItem("内置RabbitMQ", "inner_rabbitmq"));
        return list;
    }
}
