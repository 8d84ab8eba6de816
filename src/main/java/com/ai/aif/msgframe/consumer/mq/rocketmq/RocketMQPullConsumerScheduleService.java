/*
 * Runs a pull consumer for one subject on RocketMQ's MQPullConsumerScheduleService. start() sets
 * the message model from the queue type, points the client at the model's URL, registers a pull
 * task for the subject and starts the schedule service. Each pull task reads the queue offset,
 * pulls up to the configured maximum, converts each found message and sends it to the model's
 * processMsg, using consumer processors when present and subclass values otherwise. The offset is
 * then advanced and the next pull delay set; an exception skips both, so the same range is pulled
 * again.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import org.apache.rocketmq.client.consumer.MQPullConsumer;
import org.apache.rocketmq.client.consumer.MQPullConsumerScheduleService;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullTaskCallback;
import org.apache.rocketmq.client.consumer.PullTaskContext;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQPullConsumerScheduleService extends
        PullConsumerScheduleService {
    private static final Logger log = LoggerFactory
            .getLogger(RocketMQPullConsumerScheduleService.class);
    
    /**
     * Created in the constructor but configured and started only in start(); RocketMQConsumerModel
     * also reaches its pull consumer through getScheduleService to create the topic.
     */
    private final MQPullConsumerScheduleService scheduleService;

    public RocketMQPullConsumerScheduleService(String groupName,
            RocketMQConsumerModel model, String subExpression, Subscribes.Subscribe scribe) {
        super(model, subExpression,scribe);
        scheduleService = new MQPullConsumerScheduleService(groupName);
        
    }

    @Override
    public void start() {
        // A queue-type destination shares messages across the group (clustering); any other type
        // delivers each message to every consumer (broadcasting).
        scheduleService.setMessageModel(isQueueType()?MessageModel.CLUSTERING:
            MessageModel.BROADCASTING);
        scheduleService.getDefaultMQPullConsumer().setNamesrvAddr(getUrl());
        // The current time in milliseconds gives each started service its own instance name, so
        // two starts in the same millisecond would share one.
        scheduleService.getDefaultMQPullConsumer().setInstanceName(
                "" + System.currentTimeMillis());
        // The task is registered for the subject only and before scheduleService.start(), so it is
        // in place when the queues are assigned.
        scheduleService.registerPullTaskCallback(getSubjectName(),
                new PullTaskCallback() {

                    @Override
                    public void doPullTask(MessageQueue mq,
                            PullTaskContext context) {
                        MQPullConsumer consumer = context.getPullConsumer();
                        try {
                            // 获取从哪里拉取
                            long offset = consumer.fetchConsumeOffset(mq, false);
                            if (offset < 0)
                                offset = 0;

                            PullResult pullResult = consumer.pull(mq, getSubExpression(), offset,
                                    getMaxNums());
                            // 根据结果处理消息数据
                            switch (pullResult.getPullStatus()) {
                            // Only FOUND carries messages; every other status skips processing but
                            // still moves the offset to the next begin offset returned.
                            case FOUND:
                                for (MessageExt msg : pullResult
                                        .getMsgFoundList()) {
                                    MsgFMessage message = MessageCovertUtil
                                            .transRocketMQMessage(msg);
                                    // 查看消息处理器是否选择指定
                                    IConsumerProcessor[] consumerProcessors = getConsumerProcessor();
                                    // A non-empty processor array wins; with null or an empty
                                    // array the subclass values are used.
                                    if (null != consumerProcessors
                                            && consumerProcessors.length > 0) {
                                        getModel().processMsg(
                                                message,
                                                scheduleService
                                                        .getDefaultMQPullConsumer()
                                                        .getDefaultMQPullConsumerImpl()
                                                        .getRebalanceImpl()
                                                        .getmQClientFactory()
                                                        .getClientId(),
                                                scheduleService
                                                        .getDefaultMQPullConsumer()
                                                        .getConsumerGroup(),
                                                consumerProcessors);
                                    }
                                    else {
                                        getModel().processMsg(
                                                message,
                                                scheduleService
                                                        .getDefaultMQPullConsumer()
                                                        .getDefaultMQPullConsumerImpl()
                                                        .getRebalanceImpl()
                                                        .getmQClientFactory()
                                                        .getClientId(),
                                                scheduleService
                                                        .getDefaultMQPullConsumer()
                                                        .getConsumerGroup(),
                                                        getSubclass());
                                    }

                                }
                                break;
                            default:
                                break;
                            }

                            //标记已经拉过的位移，使得下次pull可以不同再去拉已经pull过的数据。
                            consumer.updateConsumeOffset(mq,
                                    pullResult.getNextBeginOffset());
                            // 设置下次拉取的间隔
                            context.setPullNextDelayTimeMillis(getPullNextDelayTimeMillis());
                            
                            
                        }
                        catch (Exception e) {
                            // On any exception the offset is not updated and no new delay is set,
                            // so the next pull starts again at the same offset.
                            log.error("拉数据失败，监听信息："+getModel(), e);
                        }

                    }
                });
        try {
            scheduleService.start();
        }
        catch (MQClientException e) {
            // A start failure is only logged; the caller gets no exception and no pulls are
            // scheduled.
            log.error("消费者监听失败，监听信息："+getModel(), e);
        }
    }

    public MQPullConsumerScheduleService getScheduleService() {
        return scheduleService;
    }
}
