/*
 * Keeps at most one push consumer and one pull service per model unique key, each in its own
 * static map. The first request for a key creates the client and passes it to the callback. Later
 * requests for that key return without calling back, so only the first caller's callback
 * subscribes.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;

import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQConsumerModel;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQPullConsumerScheduleService;

/**
 * rocketmq消费者资源：同一主题、同一name server只创建一个消费者，交给回调完成订阅
 */
public class RocketMQResources {
    private static final Map<String, DefaultMQPushConsumer> PUSH_CONSUMER_MAP = new ConcurrentHashMap<String, DefaultMQPushConsumer>();
    private static final Map<String, RocketMQPullConsumerScheduleService> PULL_SERVICE_MAP = new ConcurrentHashMap<String, RocketMQPullConsumerScheduleService>();

    private RocketMQResources() {
    }

    private static class LazyHolder {
        private static final RocketMQResources INSTANCE = new RocketMQResources();
    }

    public static RocketMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void startPushConsumer(RocketMQConsumerModel model, String tags, ISubscribeCallBack<DefaultMQPushConsumer> callBack) {
        String key = model.generationUniqueKey();
        DefaultMQPushConsumer consumer;
        synchronized (PUSH_CONSUMER_MAP) {
            // Check and insert happen under one lock; a second caller for the same key returns
            // silently, and its callback never runs.
            if (PUSH_CONSUMER_MAP.containsKey(key)) {
                return;
            }
            // The unique key also serves as the consumer group name.
            consumer = new DefaultMQPushConsumer(key);
            consumer.setNamesrvAddr(model.getUrl());
            // Queue destinations use clustering, where each message goes to one member of the
            // group; topics use broadcasting, where every consumer receives each message.
            consumer.setMessageModel(model.isQueueType() ? MessageModel.CLUSTERING : MessageModel.BROADCASTING);
            PUSH_CONSUMER_MAP.put(key, consumer);
        }
        // Runs outside the lock so a slow subscription does not block other keys; the key is
        // already registered, so if the callback fails, a retry for the same key does nothing.
        callBack.startSubscribe(consumer);
    }

    public void startPullConsumer(RocketMQConsumerModel model, String tags, ISubscribeCallBack<RocketMQPullConsumerScheduleService> callBack) {
        String key = model.generationUniqueKey();
        RocketMQPullConsumerScheduleService service;
        synchronized (PULL_SERVICE_MAP) {
            if (PULL_SERVICE_MAP.containsKey(key)) {
                return;
            }
            // Unlike the push path, the tags and the model's scribe are handed to the service
            // itself.
            service = new RocketMQPullConsumerScheduleService(key, model, tags, model.getScribe());
            PULL_SERVICE_MAP.put(key, service);
        }
        callBack.startSubscribe(service);
    }
}
