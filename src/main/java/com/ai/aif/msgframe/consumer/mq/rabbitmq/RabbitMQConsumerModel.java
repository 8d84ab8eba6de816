/*
 * RabbitMQ consumer model. getChannel opens a new channel on the connection that RabbitMQResources
 * gives for this model. For topic destinations it also declares a durable fanout exchange named
 * after the real queue. Pull methods declare the queue and hand the channel to a
 * RabbitMQPullConsumerScheduleService. Push methods register DefaultConsumer callbacks with
 * auto-ack: queue destinations read the named queue, and topic destinations bind a server-named
 * queue to the exchange. Setup failures are logged, not thrown. receive returns null and
 * unsubscribe always throws.
 */
package com.ai.aif.msgframe.consumer.mq.rabbitmq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.rabbitmq.api.RabbitMQResources;
import com.asiainfo.msgframe.Subscribes;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQConsumerModel extends AConsumerProviderModel implements ConsumerModel {
    public RabbitMQConsumerModel(BrokerModel brokerModel, DestinationInfo destinationInfo) {
        super(brokerModel,destinationInfo);
    }
    private static final Logger log = LoggerFactory.getLogger(RabbitMQConsumerModel.class);
    /**
     * One static resource holder for all instances. Each model asks it for the connection that
     * belongs to that model.
     */
    private static final RabbitMQResources RESOURCES = RabbitMQResources.getInstance();

    @Override
    public void pullSubscribe(String filterStr, Subscribes.Subscribe subscribe, String... subclass) {
        try {
            Channel channel =getChannel(subscribe,filterStr);
            // Arguments are durable=true, exclusive=false, autoDelete=true and no extra arguments.
            // If a queue with this name already exists with other properties, RabbitMQ closes the
            // channel with an error, which this method only logs.
            channel.queueDeclare(getRealQueue(), true, false, true, null);
            PullConsumerScheduleService taskSchedule = new RabbitMQPullConsumerScheduleService(channel, this,filterStr,subscribe);
            taskSchedule.setSubclass(subclass);
            taskSchedule.start();
        } catch (Exception e) {
            log.error("订阅消息失败：" + this, e);
        }
    }

    @Override
    public void pushSubscribe(String filterStr, Subscribes.Subscribe subscribe, String... subclass) {
        try {
            Channel channel=getChannel(subscribe,filterStr);
            channel.queueDeclare(getRealQueue(), true, false, true, null);
            // A queue destination reads the named queue directly. A topic destination needs its
            // own queue bound to the fanout exchange.
            if(getDestinationInfo().isQueueType()){
                Consumer consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                            throws IOException {
                        // Runs on the RabbitMQ client's delivery thread. The body is converted and
                        // handed to this model's processMsg with the subclass names.
                        MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
                        processMsg(msg, null, null, subclass);
                    }
                };
                // autoAck=true means a message is acknowledged on delivery, so an exception in
                // processMsg does not bring it back.
                channel.basicConsume(getRealQueue(), true, consumer);
            }else {
                // The no-argument declare makes a server-named, exclusive, auto-delete,
                // non-durable queue. Each subscriber therefore gets its own copy of every message
                // sent to the exchange.
                String queueName = channel.queueDeclare()
                        .getQueue();
                // The routing key is empty because a fanout exchange ignores routing keys.
                channel.queueBind(queueName, getRealQueue(), "");
                Consumer consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                            throws IOException {
                        MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
                        processMsg(msg, null, null, subclass);
                    }
                };
                channel.basicConsume(queueName, true, consumer);
            }
        } catch (Exception e) {
            log.error("RabbitMQ消费者启动异常", e);
        }
    }

    @Override
    public Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException {
        // Returns null for any message id and timeout.
        return null;
    }
    /**
     * Opens a fresh channel on every call. The exchange declare must come before any queueBind to
     * that exchange, or the bind fails.
     */
    private Channel getChannel(Subscribes.Subscribe subscribe, String filterStr) throws  Exception{
        Connection conn = RESOURCES.getConnection(this);
        Channel channel = conn.createChannel();
        if(!getDestinationInfo().isQueueType()) {
            // Arguments are type fanout, durable=true, autoDelete=false and no extra arguments.
            // Redeclaring with the same settings has no effect.
            channel.exchangeDeclare(getRealQueue(), "fanout", true, false, null);
        }
        return channel;
    }

    @Override
    public void pullSubscribe(String filterStr, Subscribes.Subscribe subscribe, IConsumerProcessor... subclass) {
        try {
            Channel channel =getChannel(subscribe,filterStr);
            channel.queueDeclare(getRealQueue(), true, false, true, null);
            PullConsumerScheduleService taskSchedule = new RabbitMQPullConsumerScheduleService(channel, this,filterStr,subscribe);
            // The schedule service uses these processors in place of subclass names whenever the
            // array is non-empty.
            taskSchedule.setConsumerProcessor(subclass);
            taskSchedule.start();
        } catch (Exception e) {
            log.error("订阅消息失败：" + this, e);
        }
    }

    @Override
    public void pushSubscribe(String filterStr, Subscribes.Subscribe subscribe, IConsumerProcessor... subclass) {
        try {
            Channel channel=getChannel(subscribe,filterStr);
            channel.queueDeclare(getRealQueue(), true, false, true, null);
            if(getDestinationInfo().isQueueType()){
                // Same as the string overload, except that each delivery goes to the given
                // processor objects.
                Consumer consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                            throws IOException {
                        MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
                        processMsg(msg, null, null, subclass);
                    }
                };
                channel.basicConsume(getRealQueue(), true, consumer);
            }else {
                String queueName = channel.queueDeclare()
                        .getQueue();
                channel.queueBind(queueName, getRealQueue(), "");
                // Topic path: a server-named queue is bound to the exchange, and deliveries go to
                // the given processors.
                Consumer consumer = new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                            throws IOException {
                        MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
                        processMsg(msg, null, null, subclass);
                    }
                };
                channel.basicConsume(queueName, true, consumer);
            }
        } catch (Exception e) {
            log.error("RabbitMQ消费者启动异常", e);
        }
    }

    @Override
    public void unsubscribe(String topicName, String tags) throws MsgFrameClientException {
        // Always throws, for any topic and tags.
        throw new MsgFrameClientException("RabbitMQ暂不支持消费订阅定制功能");
    }

}
