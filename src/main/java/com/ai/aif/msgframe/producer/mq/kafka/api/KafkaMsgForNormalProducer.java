/*
 * Sends framework messages to Kafka. Each public method converts the message into a
 * ProducerRecord, for the destination's subject name, for a reply topic with the suffix _reply, or
 * with a caller key, and passes it to one private send. That send runs the configured hooks before
 * and after the send when any exist. It uses the producer that KafkaResources shares per url, and
 * it turns any failure into RemoteException.
 */
package com.ai.aif.msgframe.producer.mq.kafka.api;

import java.rmi.RemoteException;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.kafka.api.KafkaResources;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.kafka.KafkaProducerModel;

/**
 * Kafka普通消息生产者：发送到主题名同名的topic，顺序消息以key选择分区
 */
public class KafkaMsgForNormalProducer extends BaseProducer<KafkaProducerModel> implements IMsgForNormalProducer {

    public KafkaMsgForNormalProducer(KafkaProducerModel model) {
        super(model);
    }

    private String getTopic() {
        return getModelInfo().getDestinationInfo().getSubjectName();
    }

    /**
     * 无监听器时同步发送，有监听器时异步发送，结果交给监听器
     */
    @Override
    public void send(final MsgFMessage message, final CompletionListener completionListener)
            throws MsgFrameClientException, RemoteException {
        // Whether completionListener is null decides synchronous or asynchronous delivery in the
        // private send.
        send(MessageCovertUtil.transKafkaMessage(getTopic(), message), message, completionListener);
    }

    @Override
    public void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException {
        // The reply topic is the subject plus _reply, so subject orders replies to orders_reply;
        // it always passes no listener, so the send is synchronous.
        send(MessageCovertUtil.transKafkaMessage(getTopic() + "_reply", message), message, null);
    }

    @Override
    public void sendOrderMsg(MsgFMessage message, String mykey) throws MsgFrameClientException, RemoteException {
        // Passes no listener, so each ordered send blocks until acknowledged before the next call
        // can start.
        send(MessageCovertUtil.transKafkaMessage(getTopic(), message, mykey), message, null);
    }

    private void send(ProducerRecord<String, byte[]> record, final MsgFMessage message,
            final CompletionListener completionListener) throws RemoteException {
        // Stays null when no hooks exist; every later use is guarded by hasSendMessageHook, which
        // reads the same static list that was non-empty when the context was built.
        SendMsgContext context = null;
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
                // Reset after the before-hooks so the recorded cost covers only the Kafka send.
                startTime = System.currentTimeMillis();
            }
            if (null == completionListener) {
                // get() blocks until the broker acknowledges; a broker error surfaces as
                // ExecutionException and is handled by the catch below.
                KafkaResources.getInstance().getProducer(getModelInfo()).send(record).get();
            } else {
                // The call returns once the record is queued; the outcome reaches the listener
                // later through this callback on a Kafka client thread.
                KafkaResources.getInstance().getProducer(getModelInfo()).send(record, new Callback() {
                    @Override
                    public void onCompletion(RecordMetadata metadata, Exception exception) {
                        if (exception == null) {
                            completionListener.onCompletion(message);
                        } else {
                            completionListener.onException(message, exception);
                        }
                    }
                });
            }
            if (hasSendMessageHook()) {
                // In milliseconds; on the asynchronous path it measures only queuing, and success
                // is recorded before delivery is known.
                context.setCostTime(System.currentTimeMillis() - startTime);
                context.setSendSucess(true);
                executeSendMessageHookAfter(context);
            }
        } catch (Exception e) {
            // Failures from getProducer, the send itself or an interrupted get are reported to the
            // hooks with the exception, then rethrown as RemoteException.
            if (hasSendMessageHook()) {
                context.setCostTime(System.currentTimeMillis() - startTime);
                context.setSendSucess(false);
                context.setException(e);
                executeSendMessageHookAfter(context);
            }
            throw new RemoteException("kafka网络错误" + this, e);
        }
    }
}
