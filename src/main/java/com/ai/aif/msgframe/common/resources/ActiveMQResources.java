/*
 * Keeps process-wide ActiveMQ resources for the message framework: one connection factory per
 * broker URL and one started pool of connections per cluster-and-URL key, both held in static maps
 * behind a lazily created singleton. getConnection builds a pool on first request, then hands out
 * one pooled connection picked from the broker model's hash code, and createSession opens a
 * session on it. The stop methods and clearConnResources close pooled connections and drop them
 * from the map, so a later getConnection builds a fresh pool.
 */
package com.ai.aif.msgframe.common.resources;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MsgFrame ActiveMQ资源创建
 */
public class ActiveMQResources {
    private static final Logger log = LoggerFactory.getLogger(ActiveMQResources.class);

    /**
     * Factories are keyed by the bare broker URL; the connection options are appended only to the
     * URL given to the factory, not to this key.
     */
    private static volatile Map<String, ConnectionFactory> CONNECTION_FACTORY_MAP = new HashMap<String, ConnectionFactory>();
    private static volatile ConcurrentHashMap<String, List<ActiveMQConnection>> CONN_MAP = new ConcurrentHashMap<String, List<ActiveMQConnection>>();

    private ActiveMQResources() {
    }

    /**
     * Creates the factory for a URL at most once with a check-lock-check on the map, then returns
     * the cached one. The options cap startup reconnect attempts at 4 and set a 3000 ms timeout.
     */
    private ActiveMQConnectionFactory getConnectionFactory(String url) {
        if (!CONNECTION_FACTORY_MAP.containsKey(url)) {
            synchronized (CONNECTION_FACTORY_MAP) {
                if (!CONNECTION_FACTORY_MAP.containsKey(url)) {
                    ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(ActiveMQConnection.DEFAULT_USER,
                            ActiveMQConnection.DEFAULT_PASSWORD, url + "?startupMaxReconnectAttempts=4&timeout=3000");
                    // ObjectMessage 只反序列化可信包中的类
                    connectionFactory.setTrustedPackages(JdkSerialize.TRUSTED_PACKAGES);
                    CONNECTION_FACTORY_MAP.put(url, connectionFactory);
                    log.info("创建连接工厂成功，连接工厂信息：" + url);
                }
            }
        }
        return (ActiveMQConnectionFactory)CONNECTION_FACTORY_MAP.get(url);
    }

    /**
     * The pool key is clusterName plus '_' plus url, while the factory is looked up by
     * brokerModel.getUrl(), so the url argument only names the pool. With a pool size of zero or
     * less no connection is made and a JMSException is thrown. If a create call throws, the
     * partial list is not stored and the next call starts again.
     */
    public ActiveMQConnection getConnection(String subject, String clusterName, String url, BrokerModel brokerModel) throws JMSException {
        String connKey = clusterName + "_" + url;
        int poolSize = brokerModel.getParentModel().getCfg().getPoolSize();
        if (!CONN_MAP.containsKey(connKey)) {
            synchronized (CONN_MAP) {
                if (!CONN_MAP.containsKey(connKey)) {
                    List<ActiveMQConnection> connList = new ArrayList<ActiveMQConnection>();
                    for (int i = 0; i < poolSize; i++) {
                        ActiveMQConnection conn = (ActiveMQConnection)getConnectionFactory(brokerModel.getUrl()).createConnection();
                        conn.setSendTimeout(3000);
                        conn.start();
                        log.info("创建连接成功，连接信息：" + brokerModel.getUrl());
                        connList.add(conn);
                    }
                    if (connList.size() == 0) {
                        throw new JMSException("无法初始化连接池，请检broker地址是否可用");
                    }
                    CONN_MAP.put(connKey, connList);
                }
            }
        }
        // 根据hashcode获取一个可用的连接
        int index = Math.abs(brokerModel.hashCode()) % CONN_MAP.get(connKey).size();
        return CONN_MAP.get(connKey).get(index);
    }

    public Session createSession(String subject, String clusterName, String url, BrokerModel brokerModel, boolean isTrans) throws JMSException {
        return getConnection(subject, clusterName, url, brokerModel).createSession(isTrans, Session.AUTO_ACKNOWLEDGE);
    }

    private static class LazyHolder {
        private static final ActiveMQResources INSTANCE = new ActiveMQResources();
    }

    public static final ActiveMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Only the key from clusterName and url is used; subject and brokerModel are ignored. If any
     * stop or close throws, the rest are skipped and the entry stays in the map; the result is
     * true either way.
     */
    public boolean stopConnection(String subject, String clusterName, String url, BrokerModel brokerModel) {
        String connKey = clusterName + "_" + url;
        if (CONN_MAP.containsKey(connKey)) {
            try {
                for (ActiveMQConnection conn : CONN_MAP.get(connKey)) {
                    conn.stop();
                    conn.close();
                }
                CONN_MAP.remove(connKey);
            } catch (JMSException e) {
                log.error("ActiveMQ连接信息停止失败", e);
            }
        }
        return true;
    }

    /**
     * Same as the four-argument form, but takes the clusterName_url key directly.
     */
    public boolean stopConnection(String connKey){
        if (CONN_MAP.containsKey(connKey)) {
            try {
                for(ActiveMQConnection conn : CONN_MAP.get(connKey)){
                    conn.stop();
                    conn.close();
                }
                CONN_MAP.remove(connKey);
            } catch (JMSException e) {
                log.error("ActiveMQ连接信息停止失败", e);
            }
        }
        return true;
    }
    /**
     * Errors are caught per pool, so a failure skips only the rest of that list; the map is
     * cleared afterwards regardless.
     */
    public boolean clearConnResources() throws MsgFrameClientException {
        for (List<ActiveMQConnection> connList : CONN_MAP.values()) {
            try {
                for (ActiveMQConnection conn : connList) {
                    if (conn instanceof ActiveMQConnection) {
                        conn.stop();
                        conn.close();
                    }
                }
            } catch (Exception e) {
                log.error("ActiveMQ消费者停止失败", e);
            }
        }
        CONN_MAP.clear();
        return true;
    }

    /**
     * Returns the live map itself, so caller changes affect every later lookup.
     */
    public static ConcurrentHashMap<String, List<ActiveMQConnection>> getCONN_MAP() {
        return CONN_MAP;
    }
}
