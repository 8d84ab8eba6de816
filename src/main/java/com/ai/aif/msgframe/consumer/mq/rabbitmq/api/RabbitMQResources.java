/*
 * Singleton cache of RabbitMQ connections, created on first use per url and kept in a static map
 * for later calls.
 */
package com.ai.aif.msgframe.consumer.mq.rabbitmq.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * RabbitMQ连接资源：每个url共用一个连接，url形如 amqp://host:port
 */
public class RabbitMQResources {
    private static final Map<String, Connection> CONN_MAP = new ConcurrentHashMap<String, Connection>();

    private RabbitMQResources() {
    }

    private static class LazyHolder {
        private static final RabbitMQResources INSTANCE = new RabbitMQResources();
    }

    public static RabbitMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    public Connection getConnection(BaseModelInfo model) throws Exception {
        // Lock-free fast path for urls that already have a connection; the concurrent map makes a
        // stored connection visible to other threads.
        Connection conn = CONN_MAP.get(model.getUrl());
        if (conn == null) {
            synchronized (CONN_MAP) {
                conn = CONN_MAP.get(model.getUrl());
                // Checked again under the lock so two threads that both missed above still create
                // only one connection per url.
                if (conn == null) {
                    ConnectionFactory factory = new ConnectionFactory();
                    factory.setUri(model.getUrl());
                    // Credentials are set only when the user is non-blank; otherwise whatever
                    // setUri took from the url, or the factory defaults, apply. The cache key is
                    // the url alone, so a later model with a different user still gets the first
                    // connection.
                    if (StringUtils.isNotBlank(model.getUser())) {
                        factory.setUsername(model.getUser());
                        factory.setPassword(model.getPassword());
                    }
                    // If connecting throws, the exception propagates and nothing is cached, so the
                    // next call tries again.
                    conn = factory.newConnection();
                    CONN_MAP.put(model.getUrl(), conn);
                }
            }
        }
        return conn;
    }
}
