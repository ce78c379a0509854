/*
 * Receives the outcome of one asynchronous Kafka send and records it on the PublishedMessage given
 * at construction. The message is marked successful when no exception is reported and failed with
 * that exception otherwise.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaCallback implements Callback {

    private static Log logger = LogFactory.getLog(KafkaCallback.class);

    private PublishedMessage msg;

    public KafkaCallback(PublishedMessage msg) {
        this.msg = msg;
    }

    @Override
    public void onCompletion(RecordMetadata recordMetadata, Exception e) {
        // Errors thrown while marking the message are caught and logged here rather than
        // propagated to the producer that invokes this callback.
        if (e == null) {
            try {
                logger.info("send success. id=" + msg.getId() + " " + recordMetadata);
                msg.setSuccess();
            } catch (Exception ex) {
                logger.warn("onCompletion setSuccess failed. id=" + msg.getId(), ex);
            }
        } else {
            logger.warn("onCompletion failed. id=" + msg.getId(), e);
            try {
                msg.setFailed(e);
            } catch (Exception ex) {
                logger.warn("onCompletion setFailed failed. id=" + msg.getId(), ex);
            }
        }
    }

}
