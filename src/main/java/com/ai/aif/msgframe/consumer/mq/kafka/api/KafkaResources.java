/*
 * Singleton factory for Kafka clients. Consumers are built fresh on each call with string keys,
 * byte-array values, earliest offset reset and a group id taken from the model's unique key.
 * Producers are cached per url in a static map, so all models pointing at the same bootstrap
 * servers share one. Failures differ: a consumer failure is logged and yields null, while a
 * producer failure propagates to the caller.
 */
package com.ai.aif.msgframe.consumer.mq.kafka.api;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.consumer.mq.kafka.KafkaConsumerModel;

/**
 * kafka客户端资源：url为bootstrap.servers
 */
public class KafkaResources {
    private static final Logger log = LoggerFactory.getLogger(KafkaResources.class);
    private static final Map<String, KafkaProducer<String, byte[]>> PRODUCER_MAP = new ConcurrentHashMap<String, KafkaProducer<String, byte[]>>();

    private KafkaResources() {
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that thread-safe.
     */
    private static class LazyHolder {
        private static final KafkaResources INSTANCE = new KafkaResources();
    }

    public static KafkaResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * 每次订阅一个新的消费者（KafkaConsumer非线程安全），消费组为主题加url，创建失败返回null
     */
    public KafkaConsumer<String, byte[]> getConsumer(KafkaConsumerModel model) {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, model.getUrl());
        // Models that produce equal keys join the same consumer group, so Kafka splits the topic's
        // partitions among them.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, model.generationUniqueKey());
        // A group with no committed offset starts from the oldest retained record instead of only
        // new ones.
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        try {
            return new KafkaConsumer<String, byte[]>(props);
        } catch (Exception e) {
            log.error("创建kafka消费者失败：" + model, e);
            // Callers must check for null before polling.
            return null;
        }
    }

    /**
     * 同一url共用一个生产者（KafkaProducer线程安全）
     */
    public KafkaProducer<String, byte[]> getProducer(BaseModelInfo model) {
        // Lookup and creation run under one lock, so two threads cannot build two producers for
        // the same url; the lock is held during KafkaProducer construction.
        synchronized (PRODUCER_MAP) {
            KafkaProducer<String, byte[]> producer = PRODUCER_MAP.get(model.getUrl());
            if (producer == null) {
                Properties props = new Properties();
                props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, model.getUrl());
                props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
                props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
                producer = new KafkaProducer<String, byte[]>(props);
                // Stored only after construction succeeds, so a failed creation leaves no entry
                // and the next call retries; nothing here ever removes or closes a cached
                // producer.
                PRODUCER_MAP.put(model.getUrl(), producer);
            }
            return producer;
        }
    }
}
