/*
 * Connects a messaging-framework destination to RocketMQ consumers, either as a
 * DefaultMQPushConsumer or through RocketMQPullConsumerScheduleService for pulling. Each subscribe
 * method first stores its Subscribe settings in the scribe field, then hands a callback to the
 * shared RocketMQResources; the callback gets the client and configures, subscribes and starts it.
 * Received RocketMQ messages are converted with MessageCovertUtil and passed to the inherited
 * processMsg, together with the client id and the consumer group. The push listeners turn
 * processing outcomes into RocketMQ statuses, which decide whether a batch is delivered again.
 * There are two overload pairs: one passes String subclass values to processMsg, the other passes
 * IConsumerProcessor instances.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.rocketmq.api.RocketMQResources;
import com.asiainfo.msgframe.Subscribes.Subscribe;

import java.io.Serializable;
import java.util.List;

import org.apache.rocketmq.client.MQAdmin;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumer model for one destination, with the broker and destination data held by
 * AConsumerProviderModel; the subscribe calls read the subject, URL and destination config from
 * there.
 */
public class RocketMQConsumerModel extends AConsumerProviderModel implements
        ConsumerModel {
    private static final Logger log = LoggerFactory
            .getLogger(RocketMQConsumerModel.class);

    /**
     * One RocketMQResources instance, obtained once and shared by every model in the JVM; it is
     * handed the model and tags and supplies the client to each callback.
     */
    private static final RocketMQResources RESOURCES = RocketMQResources
            .getInstance();
    /**
     * 订阅参数模型，存放其它订阅参数。
     */
    private Subscribe scribe;

    /**
     * Only passes the broker and destination to the parent; scribe stays null until a subscribe
     * method or setScribe sets it.
     */
    public RocketMQConsumerModel(BrokerModel broker, DestinationInfo bo) {
        super(broker, bo);
    }

    /**
     * Joins the subject with the hash of the URL, e.g. subject "orders" and a URL whose hashCode
     * is 42 give "orders_42".
     */
    public String generationUniqueKey() {
        return this.getSubject() + "_" + this.getUrl().hashCode();
    }

    /**
     * Pull subscription that routes messages by String subclass values; the pull service calls
     * processMsg with them whenever it was given no consumer processors.
     */
    @Override
    public void pullSubscribe(String tags, Subscribe scribe,
            String... subclass) {
        // Stored on the instance, so a later subscribe call on the same model replaces the
        // settings that getScribe and getProcessThreadNums return.
        this.scribe = scribe;

        RESOURCES.startPullConsumer(this, tags,
                new ISubscribeCallBack<RocketMQPullConsumerScheduleService>() {

                    @Override
                    public void startSubscribe(
                            RocketMQPullConsumerScheduleService pullService) {
                        // Set before start() so the subclass values are in place before the
                        // registered pull task can run.
                        pullService.setSubclass(subclass);
                        pullService.start();
                        // The topic is created only after pullService.start(), when the pull
                        // consumer is running and can issue admin requests; a failure is only
                        // logged, and the started pull service keeps running.
                        try {
                            RocketMQConsumerModel.this.createTopic(pullService
                                    .getScheduleService()
                                    .getDefaultMQPullConsumer());
                        }
                        catch (MQClientException e) {
                            log.error("订阅消息失败,消费者组名："
                                    + pullService.getScheduleService()
                                            .getDefaultMQPullConsumer()
                                            .getConsumerGroup(), e);
                        }
                    }

                });
    }

    /**
     * Push subscription whose listeners call processMsg with String subclass values; whether it
     * consumes orderly or concurrently follows the destination config.
     */
    @Override
    public void pushSubscribe(final String tags, final Subscribe scribe,
            final String... subclass) {
        this.scribe = scribe;

        // All configuration of the consumer happens inside the callback, against the client the
        // resources hand to startSubscribe, not inside this method.
        RESOURCES.startPushConsumer(this, tags,
                new ISubscribeCallBack<DefaultMQPushConsumer>() {

                    @Override
                    public void startSubscribe(final DefaultMQPushConsumer consumer) {


                        // The order flag from the destination config chooses the listener type:
                        // true gives per-queue ordered consumption, false gives concurrent
                        // batches.
                        if (getDestinationInfo().getModel().getCfg()
                                .getOrder()) {
                            consumer.registerMessageListener(new MessageListenerOrderly() {

                                        @Override
                                        public ConsumeOrderlyStatus consumeMessage(
                                                List<MessageExt> msgs,
                                                ConsumeOrderlyContext context) {
                                            // With auto-commit the offset advances once SUCCESS is
                                            // returned. Processing results are not checked; a
                                            // message that fails to convert suspends the queue and
                                            // is consumed again.
                                            context.setAutoCommit(true);
                                            for (MessageExt msg : msgs) {
                                                try {
                                                    // The value processMsg returns is ignored here; only
                                                    // an exception changes the status.
                                                    processMsg(
                                                            MessageCovertUtil
                                                                    .transRocketMQMessage(msg),
                                                            consumer.getDefaultMQPushConsumerImpl()
                                                                    .getmQClientFactory()
                                                                    .getClientId(),
                                                            consumer.getConsumerGroup(),
                                                            subclass);
                                                }
                                                catch (Exception e) {
                                                    log.error("处理消息失败，失败原因"
                                                            + this, e);
                                                    // Stops this batch at the failing message and pauses
                                                    // the queue; the batch may be delivered again, so
                                                    // messages before the failing one can be processed a
                                                    // second time.
                                                    return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                                                }
                                            }
                                            return ConsumeOrderlyStatus.SUCCESS;
                                        }
                            });
                        }
                        else {
                            // Concurrent listener: batches from different queues may be consumed
                            // on several threads at once.
                            consumer.registerMessageListener(new MessageListenerConcurrently() {

                                        @Override
                                        public ConsumeConcurrentlyStatus consumeMessage(
                                                List<MessageExt> msgs,
                                                ConsumeConcurrentlyContext context) {
                                            // Only the last message's result decides the batch
                                            // status. RECONSUME_LATER is returned when that result
                                            // is Boolean false, or at once when converting or
                                            // processing a message throws. Null or non-Boolean
                                            // results count as success. A retry resends the whole
                                            // batch.
                                            Object consumeResult = null;
                                            for (MessageExt msg : msgs) {
                                                try {
                                                    MsgFMessage message = MessageCovertUtil
                                                            .transRocketMQMessage(msg);

                                                    // 消息指定了延时级别时，设置下次重新消费的延时级别
                                                    if (StringUtils
                                                            .isNotBlank(message
                                                                    .getReconsumePeriodLevel())) {
                                                        // A non-numeric level makes parseInt throw
                                                        // NumberFormatException. It is caught below and the
                                                        // batch is consumed again later. The
                                                        // level belongs to the context, so the last message
                                                        // carrying one sets it for the batch. RocketMQ
                                                        // applies it only when RECONSUME_LATER is returned.
                                                        context.setDelayLevelWhenNextConsume(Integer
                                                                .parseInt(message
                                                                        .getReconsumePeriodLevel()));

                                                    }
                                                    // Overwritten for each message, so after the loop
                                                    // only the last message's result is left for the
                                                    // check below.
                                                    consumeResult = processMsg(
                                                            message,
                                                            consumer.getDefaultMQPushConsumerImpl()
                                                                    .getmQClientFactory()
                                                                    .getClientId(),
                                                            consumer.getConsumerGroup(),
                                                            subclass);

                                                }
                                                catch (Exception e) {
                                                    log.error("处理消息失败，失败原因"
                                                            + this, e);
                                                    // Returns at once, so messages after the failing one
                                                    // are not processed in this call and the earlier
                                                    // ones come back with the retried batch.
                                                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                                                }

                                            }
                                            if (null != consumeResult
                                                    && consumeResult instanceof Boolean
                                                    && !(Boolean) consumeResult) {
                                                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                                            }
                                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                                        }
                            });
                        }
                        
                        // Logged before the consumer is subscribed and started, so the entry
                        // appears even if start fails below.
                        log.info("创建DefaultMQPushConsumer  :" + consumer.getConsumerGroup());

                        try {
                            // Reads the stored field rather than the parameter; with no Subscribe
                            // set, the consumer keeps its own retry limit.
                            if (null != getScribe()) {
                                consumer.setMaxReconsumeTimes(getScribe()
                                        .getMaxReconsumeTimes());
                            }

                            // The subscription and the listener registered above must be in place
                            // before start(), which is why start is the last step.
                            consumer.subscribe(getSubject(), tags);
                            consumer.start();

                        }
                        catch (MQClientException e) {
                            // A subscribe or start failure is only logged; the caller of
                            // pushSubscribe does not learn of it, and no messages arrive.
                            log.error("订阅消息失败，消费者组名："
                                    + consumer.getConsumerGroup(), e);

                        }
                    }
                });
    }

    @Override
    public Serializable receive(String messageId, int timeout)
            throws MsgFrameClientException, ConsumerException {
        return null;
    }

    /**
     * Creates the subject as a topic, keyed by RocketMQ's auto-create key topic, with one queue
     * per consumer of the broker model; e.g. 3 consumers give 3 queues.
     */
    private void createTopic(MQAdmin consumer) throws MQClientException {
        consumer.createTopic(TopicValidator.AUTO_CREATE_TOPIC_KEY_TOPIC, this.getSubject(), this.getBroker()
                .getConsumers().size());
    }

    public Subscribe getScribe() {
        return scribe;
    }

    /**
     * Replaces the settings that callbacks read through getScribe, such as the max reconsume times
     * read when a push consumer starts.
     */
    public void setScribe(Subscribe scribe) {
        this.scribe = scribe;
    }

    /**
     * Throws NullPointerException when scribe is null, i.e. before any subscribe call or
     * setScribe, or when a null Subscribe was passed.
     */
    public int getProcessThreadNums() {
        return scribe.getProcessThreadNums();
    }

    /**
     * Same flow as the String pullSubscribe, but gives the processors to the pull service, which
     * uses them in place of subclass values whenever the array is non-empty.
     */
    @Override
    public void pullSubscribe(String tags, Subscribe scribe,
            final IConsumerProcessor... subclass) {
        this.scribe = scribe;

        RESOURCES.startPullConsumer(this, tags,
                new ISubscribeCallBack<RocketMQPullConsumerScheduleService>() {

                    @Override
                    public void startSubscribe(
                            RocketMQPullConsumerScheduleService pullService) {
                        // Set before start() so the first pull task already sees the processors.
                        pullService.setConsumerProcessor(subclass);
                        pullService.start();
                        try {
                            RocketMQConsumerModel.this.createTopic(pullService
                                    .getScheduleService()
                                    .getDefaultMQPullConsumer());
                        }
                        catch (MQClientException e) {
                            log.error("订阅消息失败,消费者组名："
                                    + pullService.getScheduleService()
                                            .getDefaultMQPullConsumer()
                                            .getConsumerGroup(), e);
                        }
                    }

                });
    }

    /**
     * Same flow as the String pushSubscribe; only the processMsg overload differs, receiving
     * IConsumerProcessor instances.
     */
    @Override
    public void pushSubscribe(final String tags, final Subscribe scribe,
            final IConsumerProcessor... subclass) {
        this.scribe = scribe;

        RESOURCES.startPushConsumer(this, tags,
                new ISubscribeCallBack<DefaultMQPushConsumer>() {

                    @Override
                    public void startSubscribe(final DefaultMQPushConsumer consumer) {


                        if (getDestinationInfo().getModel().getCfg()
                                .getOrder()) {
                            consumer.registerMessageListener(new MessageListenerOrderly() {

                                        @Override
                                        public ConsumeOrderlyStatus consumeMessage(
                                                List<MessageExt> msgs,
                                                ConsumeOrderlyContext context) {
                                            // Auto-commit plus SUCCESS for every processing result;
                                            // only a message that fails to convert is retried.
                                            context.setAutoCommit(true);
                                            for (MessageExt msg : msgs) {
                                                try {
                                                    // Uses the processMsg overload that takes consumer
                                                    // processors; any returned value is dropped.
                                                    processMsg(
                                                            MessageCovertUtil
                                                                    .transRocketMQMessage(msg),
                                                            consumer.getDefaultMQPushConsumerImpl()
                                                                    .getmQClientFactory()
                                                                    .getClientId(),
                                                            consumer.getConsumerGroup(),
                                                            subclass);
                                                }
                                                catch (Exception e) {
                                                    log.error("处理消息失败，失败原因"
                                                            + this, e);
                                                    // The queue is paused and the batch may be retried,
                                                    // so a message that throws keeps later messages of
                                                    // that queue waiting.
                                                    return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                                                }
                                            }
                                            return ConsumeOrderlyStatus.SUCCESS;
                                        }
                            });
                        }
                        else {
                            consumer.registerMessageListener(new MessageListenerConcurrently() {

                                        @Override
                                        public ConsumeConcurrentlyStatus consumeMessage(
                                                List<MessageExt> msgs,
                                                ConsumeConcurrentlyContext context) {
                                            // The batch status comes from the last message's
                                            // result only. Boolean false, or an exception, asks for
                                            // RECONSUME_LATER for the whole batch.
                                            Object consumeResult = null;
                                            for (MessageExt msg : msgs) {
                                                try {
                                                    MsgFMessage message = MessageCovertUtil
                                                            .transRocketMQMessage(msg);

                                                    // 消息指定了延时级别时，设置下次重新消费的延时级别
                                                    if (StringUtils
                                                            .isNotBlank(message
                                                                    .getReconsumePeriodLevel())) {
                                                        // A delay level that is not a number throws here and
                                                        // sends the batch to RECONSUME_LATER; the level is
                                                        // kept by the context, so the last message carrying
                                                        // one decides it.
                                                        context.setDelayLevelWhenNextConsume(Integer
                                                                .parseInt(message
                                                                        .getReconsumePeriodLevel()));

                                                    }
                                                    consumeResult = processMsg(
                                                            message,
                                                            consumer.getDefaultMQPushConsumerImpl()
                                                                    .getmQClientFactory()
                                                                    .getClientId(),
                                                            consumer.getConsumerGroup(),
                                                            subclass);

                                                }
                                                catch (Exception e) {
                                                    log.error("处理消息失败，失败原因"
                                                            + this, e);
                                                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                                                }

                                            }
                                            if (null != consumeResult
                                                    && consumeResult instanceof Boolean
                                                    && !(Boolean) consumeResult) {
                                                // Boolean false from the last message's processing
                                                // asks for redelivery of the whole batch, with any
                                                // delay level set above.
                                                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                                            }
                                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                                        }
                            });
                        }
                        
                        log.info("创建DefaultMQPushConsumer  :" + consumer.getConsumerGroup());

                        try {
                            // As in the String variant, the retry limit comes from the stored
                            // settings only when they are present.
                            if (null != getScribe()) {
                                consumer.setMaxReconsumeTimes(getScribe()
                                        .getMaxReconsumeTimes());
                            }

                            consumer.subscribe(getSubject(), tags);
                            consumer.start();

                        }
                        catch (MQClientException e) {
                            log.error("订阅消息失败，消费者组名："
                                    + consumer.getConsumerGroup(), e);

                        }
                    }
                });
    }

    /**
     * Always throws, so topic- or tag-level unsubscription is rejected for RocketMQ models.
     */
    @Override
    public void unsubscribe(String topicName, String tags)
            throws MsgFrameClientException {
        throw new MsgFrameClientException("RocketMQ暂不支持消费订阅定制功能");
    }

}
