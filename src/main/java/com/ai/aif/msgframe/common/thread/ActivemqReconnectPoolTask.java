/*
 * Brings a broker back into service after its connection was lost. For each broker URL, one task
 * opens an ActiveMQ connection. Tasks for the same URL that arrive meanwhile only queue their
 * producer or consumer request in a shared map. Once the connection starts, the connecting task
 * removes the URL entry, builds each queued request by reflection, adds it to the broker model and
 * reports RECONNECT to the parent model. On failure the entry is also removed, so the next task
 * tries again.
 */
package com.ai.aif.msgframe.common.thread;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.enums.ClientType;
import com.ai.aif.msgframe.common.health.StateHandler;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mq连接失败重新连接
 */
public class ActivemqReconnectPoolTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(ActivemqReconnectPoolTask.class);
    /**
     * Guards every read-and-change of urlMap across all task instances; holding it for both the
     * lookup and the append keeps a request from being added to a list whose owner has already
     * removed it.
     */
    private static Object lock = new Object();
    /**
     * Maps a broker URL to the requests waiting on the attempt now running for it; each request is
     * a map with the keys class, brokerModel, clientType and bo.
     */
    private static final ConcurrentHashMap<String, List<ConcurrentHashMap<String, Object>>> urlMap = new ConcurrentHashMap<String, List<ConcurrentHashMap<String, Object>>>();

    private Class<?> modelClass;
    private BrokerModel brokerModel;
    private DestinationInfo bo;
    private ClientType clientType;

    public ActivemqReconnectPoolTask(BrokerModel brokerModel, DestinationInfo bo, Class<?> modelClass,
            ClientType clientType) {
        this.modelClass = modelClass;
        this.brokerModel = brokerModel;
        this.bo = bo;
        this.clientType = clientType;
    }

    @Override
    public void run() {
        ActiveMQConnection conn = null;
        ConcurrentHashMap<String, Object> mapTemp = new ConcurrentHashMap<String, Object>();
        mapTemp.put("class", modelClass);
        mapTemp.put("brokerModel", brokerModel);
        mapTemp.put("clientType", clientType);
        mapTemp.put("bo", bo);

        List<ConcurrentHashMap<String, Object>> listTemp = null;
        try {
            // Unlocked quick check; the same test is repeated under the lock because another task
            // may register the URL in between.
            if (!urlMap.containsKey(brokerModel.getUrl())) {
                listTemp = new ArrayList<ConcurrentHashMap<String, Object>>();
                synchronized (lock) {
                    if (!urlMap.containsKey(brokerModel.getUrl())) {
                        listTemp.add(mapTemp);
                        urlMap.put(brokerModel.getUrl(), listTemp);
                    } else {
                        // 已有任务在连接该地址，由它一并创建
                        urlMap.get(brokerModel.getUrl()).add(mapTemp);
                        return;
                    }
                }
                ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
                        ActiveMQConnection.DEFAULT_USER, ActiveMQConnection.DEFAULT_PASSWORD, brokerModel.getUrl());
                connectionFactory.setTrustAllPackages(true);
                // This connection only tests that the broker is reachable; it is stopped and
                // closed in the finally block.
                conn = (ActiveMQConnection) connectionFactory.createQueueConnection();
                conn.start();
                // 连接成功后移除该地址，之后的任务重新连接，不再追加到这个列表
                synchronized (lock) {
                    // Removed before the loop, so no other task can append to listTemp while it is
                    // iterated; later tasks start a fresh attempt instead.
                    urlMap.remove(brokerModel.getUrl());
                }

                // Each queued request is built from its own saved values, and its model class
                // needs a public constructor taking (BrokerModel, DestinationInfo). An exception
                // here ends the loop, so later requests in the list are not built.
                for (ConcurrentHashMap<String, Object> map : listTemp) {
                    ClientType clientTypeTemp = (ClientType) map.get("clientType");
                    BrokerModel brokerModel = (BrokerModel) map.get("brokerModel");
                    Class<?> modelClass = (Class) map.get("class");
                    DestinationInfo boTemp = (DestinationInfo) map.get("bo");
                    // Client types other than these two add nothing but still trigger the
                    // RECONNECT call below.
                    switch (clientTypeTemp) {
                    case PRODUCET:
                        brokerModel.getProducers().add(
                                (ProducerModel) modelClass.getConstructor(BrokerModel.class, DestinationInfo.class)
                                        .newInstance(brokerModel, boTemp));
                        break;
                    case CONSUMER:
                        brokerModel.getConsumers().add(
                                (ConsumerModel) modelClass.getConstructor(BrokerModel.class, DestinationInfo.class)
                                        .newInstance(brokerModel, boTemp));
                        break;
                    }
                    // 加入所属集群，集群为空时也一样
                    brokerModel.getParentModel().handleRequest(StateHandler.RECONNECT, brokerModel);
                }
            } else {
                synchronized (lock) {
                    List<ConcurrentHashMap<String, Object>> listOld = urlMap.get(brokerModel.getUrl());
                    if (null != listOld) {
                        listOld.add(mapTemp);
                        return;
                    }
                }
                // 连接中的任务刚刚结束，本任务自己连接
                run();
            }
        } catch (Exception e) {
            LOG.error("添加broker失败，broker信息：", e);
        } finally {
            // 连接失败时同样移除该地址，之后的任务重新连接
            synchronized (lock) {
                // Removes the entry only while it is still this task's own list, so a list
                // registered later by another task is left alone; after a success it was already
                // removed.
                if (null != listTemp && urlMap.get(brokerModel.getUrl()) == listTemp) {
                    urlMap.remove(brokerModel.getUrl());
                }
            }
            if (null != conn) {
                try {
                    conn.stop();
                    conn.close();
                } catch (JMSException e) {
                    LOG.error("重试连接关闭异常");
                }
            }
        }

    }
}
