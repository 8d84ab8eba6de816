/*
 * Keeps one started RocketMQ DefaultMQProducer per unique key of a producer model. The producer is
 * created and started on the first request for that key and then reused by every later caller.
 * Nothing here removes or shuts down a cached producer.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;

import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQProducerModel;

/**
 * rocketmq生产者资源：同一主题、同一name server共用一个已启动的生产者
 */
public class RocketMQResources {
    /**
     * Keyed by the model's generationUniqueKey, which is also used as the producer group name.
     */
    private static final Map<String, DefaultMQProducer> PRODUCER_MAP = new ConcurrentHashMap<String, DefaultMQProducer>();

    private RocketMQResources() {
    }

    private static class LazyHolder {
        private static final RocketMQResources INSTANCE = new RocketMQResources();
    }

    public static RocketMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    public DefaultMQProducer getProducerByCache(RocketMQProducerModel model) throws MQClientException {
        String key = model.generationUniqueKey();
        DefaultMQProducer producer = PRODUCER_MAP.get(key);
        // Double-checked creation: the lock-free get serves the common hit, and the second get
        // under the lock stops two threads from starting two producers for one key. start runs
        // before put, so the map only ever holds started producers. If start throws, nothing is
        // cached and the next call tries again.
        if (producer == null) {
            synchronized (PRODUCER_MAP) {
                producer = PRODUCER_MAP.get(key);
                if (producer == null) {
                    producer = new DefaultMQProducer(key);
                    producer.setNamesrvAddr(model.getUrl());
                    producer.start();
                    PRODUCER_MAP.put(key, producer);
                }
            }
        }
        return producer;
    }
}
