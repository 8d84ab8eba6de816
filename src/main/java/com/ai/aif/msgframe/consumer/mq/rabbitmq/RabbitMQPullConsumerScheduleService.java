/*
 * Pulls RabbitMQ deliveries on a background thread and passes them to the model. Each start
 * creates a new executor and schedules one delayed task. The task registers a QueueingConsumer
 * with auto-ack on the real queue, or, for topics, on a new server-named queue bound to the fanout
 * exchange. It then blocks on nextDelivery forever, converting each body and calling processMsg
 * with non-empty processors, otherwise the subclass names.
 */
package com.ai.aif.msgframe.consumer.mq.rabbitmq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQPullConsumerScheduleService extends PullConsumerScheduleService {
    private static final Logger log = LoggerFactory.getLogger(RabbitMQPullConsumerScheduleService.class);
    /**
     * Set once in the constructor. After start, it is used from the scheduled task's thread.
     */
    private Channel channel;
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;


    public RabbitMQPullConsumerScheduleService(Channel channel, AConsumerProviderModel model, String filterStr, Subscribes.Subscribe subscribe)  {
        super(model,filterStr,subscribe);
        this.channel=channel;
        log.info("开始创建ActiveMQPullConsumerScheduleService"+model);
    }

    public void start() {
        // A new pool is created on every call, so two start calls give two pools, each running its
        // own consumer loop.
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(getPullThreadNums(),
                new ThreadFactoryImpl("PullMsgThread-"+getSubjectName()));
        scheduledThreadPoolExecutor.schedule(new Runnable() {
            public void run() {
                try {
                    String queueName=getModel().getRealQueue();
                    // Holds deliveries in an internal buffer, and nextDelivery takes them out one
                    // at a time, blocking while the buffer is empty.
                    QueueingConsumer consumer = new QueueingConsumer(channel);
                    if(isQueueType()){
                        channel.basicConsume(queueName, true, consumer);
                    }else{
                        // A server-named, exclusive, auto-delete queue, so each task gets its own
                        // copy of every message published to the exchange.
                        String subscriberQueue = channel.queueDeclare()
                                .getQueue();
                        channel.queueBind(subscriberQueue, queueName, "");
                        channel.basicConsume(subscriberQueue, true, consumer);
                    }
                    while (true) {
                        QueueingConsumer.Delivery delivery = null;
                        try {
                            // Blocks until a message arrives.
                            delivery = consumer.nextDelivery();
                            MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage( delivery.getBody());
                            IConsumerProcessor[] processors=getConsumerProcessor();
                            // An empty array counts as unset, so the subclass names are used
                            // instead.
                            if (null == processors || processors.length <= 0) {
                                getModel().processMsg(msg, null, null, getSubclass());
                            }else{
                                getModel().processMsg(msg, null, null, processors);
                            }
                        } catch (InterruptedException e) {
                            // Catching the interrupt inside the loop logs it and waits again, so
                            // interrupting the thread does not end the task.
                            log.error("处理消息失败，失败原因"+RabbitMQPullConsumerScheduleService.this,e);
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // An IOException or RuntimeException from conversion or from processMsg leaves
                    // the loop, so one failing message stops all consumption for this task.
                    log.error("处理消息失败",e);
                }
            }
        }, getPullNextDelayTimeMillis(), TimeUnit.MILLISECONDS);
    }
}
