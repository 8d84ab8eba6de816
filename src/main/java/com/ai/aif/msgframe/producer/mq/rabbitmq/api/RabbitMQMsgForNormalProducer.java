/*
 * Publishes framework messages to RabbitMQ for one producer model. send wraps a single publish
 * with the optional before and after send hooks and a completion listener, replySend publishes to
 * a reply queue, and sendOrderMsg reuses send. Every path ends in the synchronized publish. It
 * opens a channel on the connection that RabbitMQResources hands out when none is open, converts
 * the message to bytes, declares the target and publishes. Queue-type models publish to a durable
 * queue through the default exchange, and other models publish to a durable fanout exchange of the
 * same name.
 */
package com.ai.aif.msgframe.producer.mq.rabbitmq.api;

import java.rmi.RemoteException;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.rabbitmq.api.RabbitMQResources;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.rabbitmq.RabbitMQProducerModel;
import com.rabbitmq.client.Channel;

/**
 * RabbitMQ普通消息生产者：队列发送到同名队列，主题发送到同名fanout交换机
 */
public class RabbitMQMsgForNormalProducer extends BaseProducer<RabbitMQProducerModel> implements IMsgForNormalProducer {

    /**
     * The one channel used by every publish of this producer. It is opened lazily, reopened once
     * it is closed, and read or replaced only inside the synchronized publish.
     */
    private Channel channel;

    public RabbitMQMsgForNormalProducer(RabbitMQProducerModel model) {
        super(model);
    }

    @Override
    public void send(MsgFMessage message, CompletionListener completionListener)
            throws MsgFrameClientException, RemoteException {
        SendMsgContext context = null;
        // The start time is taken here so the catch block can compute a cost even when the failure
        // comes before the hook block finishes. When hooks run, the time is reset after the
        // before-hook so the hook's own time is not counted.
        long startTime = System.currentTimeMillis();
        try {
            if (hasSendMessageHook()) {
                context = new SendMsgContext();
                context.setBrokerAddr(getUrl());
                context.setMsg(message);
                context.setProducer(this);
                context.setClusterName(getClusterName());
                context.setQueue(getRealQueue());
                executeSendMessageHookBefore(context);
                startTime = System.currentTimeMillis();
            }
            // getRealQueue is the queue name for queue-type models and the fanout exchange name
            // otherwise; see publish.
            publish(getRealQueue(), getModelInfo().isQueueType(), message);
            if (hasSendMessageHook()) {
                context.setCostTime(System.currentTimeMillis() - startTime);
                context.setSendSucess(true);
                executeSendMessageHookAfter(context);
            }
            // The listener hears of success only after the after-hook has run.
            if (null != completionListener) {
                completionListener.onCompletion(message);
            }
        } catch (Exception e) {
            if (hasSendMessageHook()) {
                context.setCostTime(System.currentTimeMillis() - startTime);
                context.setSendSucess(false);
                context.setException(e);
                executeSendMessageHookAfter(context);
            }
            if (null != completionListener) {
                completionListener.onException(message, e);
            }
            throw new RemoteException("rabbitmq网络错误" + this, e);
        }
    }

    @Override
    public void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException {
        try {
            // Replies always go to a queue, whatever this producer's own type, named as the real
            // queue plus "_reply": orders_1 becomes orders_1_reply. No hooks or listener are
            // involved.
            publish(getRealQueue() + "_reply", true, message);
        } catch (Exception e) {
            throw new RemoteException("rabbitmq网络错误" + this, e);
        }
    }

    /**
     * 单个队列本身有序，顺序消息与普通消息发送方式相同
     */
    @Override
    public void sendOrderMsg(MsgFMessage message, String mykey) throws MsgFrameClientException, RemoteException {
        // mykey is not used. The send runs with hooks but without a listener.
        send(message, null);
    }

    private synchronized void publish(String name, boolean queueType, MsgFMessage message) throws Exception {
        // A channel closed by the broker or by an error is replaced here, so the next publish
        // recovers without rebuilding the producer.
        if (channel == null || !channel.isOpen()) {
            channel = RabbitMQResources.getInstance().getConnection(getModelInfo()).createChannel();
        }
        byte[] body = MessageCovertUtil.transRabbitMQMessage(message);
        // The target is declared before every publish so it exists even if no consumer has
        // declared it yet. The queue is declared durable, non-exclusive and auto-delete.
        if (queueType) {
            // 与RabbitMQConsumerModel声明队列的参数一致
            channel.queueDeclare(name, true, false, true, null);
            // The empty exchange name is the default exchange, which routes by queue name.
            channel.basicPublish("", name, null, body);
        } else {
            // Topic messages go to a durable, non-auto-delete fanout exchange with an empty
            // routing key, so every queue bound to it receives a copy.
            channel.exchangeDeclare(name, "fanout", true, false, null);
            channel.basicPublish(name, "", null, body);
        }
    }
}
