/*
 * Kafka consumer model that gets a KafkaConsumer for itself from the KafkaResources singleton and
 * gives it to a KafkaPullConsumerScheduleService, which polls it on a background thread. Push
 * subscriptions call the matching pull method, so both modes behave the same. A subscription
 * starts only if a consumer is returned. The string overloads pass subclass names on, and the
 * overloads with IConsumerProcessor pass processor objects instead. receive returns null, and
 * unsubscribe always throws.
 */
package com.ai.aif.msgframe.consumer.mq.kafka;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.kafka.api.KafkaResources;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;

import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaConsumerModel extends AConsumerProviderModel implements ConsumerModel {
    public KafkaConsumerModel(BrokerModel brokerModel, DestinationInfo destinationInfo) {
        super(brokerModel,destinationInfo);
    }

    @Override
    public String getRealQueue() {
        String queue=super.getRealQueue();
        // Every "*" in the inherited queue name becomes "All", so "order.*" comes out as
        // "order.All".
        queue=queue.replace("*","All");
        return queue;
    }

    public String generationUniqueKey() {
        // Joins the subject and the URL's hash code, so subject "orders" with a hash of 12345
        // gives "orders_12345". A negative hash gives a key such as "orders_-12345".
        return getSubject()+"_"+getUrl().hashCode();
    }

    @Override
    public void pullSubscribe(String tags, Subscribes.Subscribe subscribe, String... subclass) {
        // If no consumer is returned, the method does nothing and raises no error.
        KafkaConsumer consumer=KafkaResources.getInstance().getConsumer(this);
        if(null!=consumer) {
            // Each call builds a new schedule service, so each successful call adds one more
            // polling task.
            PullConsumerScheduleService taskSchedule = new KafkaPullConsumerScheduleService(consumer, this,tags,subscribe);
            taskSchedule.setSubclass(subclass);
            taskSchedule.start();
        }
    }

    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe subscribe, String... subclass) {
        // Push mode has no separate path here and uses the same polling loop as pull.
        pullSubscribe(tags,subscribe,subclass);
    }

    @Override
    public Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException {
        // Returns null for any message id and timeout.
        return null;
    }

    @Override
    public void pullSubscribe(String tags, Subscribes.Subscribe subscribe, IConsumerProcessor... subclass) {
        KafkaConsumer consumer=KafkaResources.getInstance().getConsumer(this);
        if(null!=consumer) {
            PullConsumerScheduleService taskSchedule = new KafkaPullConsumerScheduleService(consumer, this,tags,subscribe);
            // Processors given here take precedence over subclass names when the loop dispatches a
            // record.
            taskSchedule.setConsumerProcessor(subclass);
            taskSchedule.start();
        }
    }

    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe subscribe, IConsumerProcessor... subclass) {
        pullSubscribe(tags,subscribe,subclass);
    }

    @Override
    public void unsubscribe(String topicName, String tags) throws MsgFrameClientException {
        // Always throws, for any topic and tags.
        throw new MsgFrameClientException("Kafka暂不支持消费订阅定制功能");
    }
}
