/*
 * Starts an in-memory ActiveMQ broker and loads model.xml through TestSupport, with the live port
 * for amq and another free port, where no broker runs, for free. It then checks the model the
 * container builds: the subjects, their clusters in order, and for each cluster's first broker,
 * producer and consumer model classes that match the cluster's MQ type. A subject that is not
 * configured gives null.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;

/** The container loads msgframe-config.xml from the class path and builds each subject's model. */
public class ContainerModelTest {
    private static BrokerService broker;
    private static ContainerModel container;

    @BeforeClass
    public static void start() throws Exception {
        int port = TestSupport.freePort();
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:" + port);
        broker.start();
        // Only the amq port has a broker behind it; the port for free stays unused.
        container = TestSupport.load("model.xml", "amq", port, "free", TestSupport.freePort());
    }

    @AfterClass
    public static void stop() throws Exception {
        broker.stop();
    }

    @Test
    public void buildsEachSubjectOfItsClustersType() throws Exception {
        // orders has an ActiveMQ cluster first and a RabbitMQ cluster second, and each first
        // broker holds two producer models and two consumer models.
        SubjectModel orders = container.findDestination("orders");
        assertEquals(2, orders.getClusters().size());
        assertModels(orders.getClusters().get(0), "activemq.ActiveMQ", 2);
        assertModels(orders.getClusters().get(1), "rabbitmq.RabbitMQ", 2);
        assertTrue(orders.getClusters().get(0).getBrokers().get(0).getProducers().get(0).isQueueType());

        SubjectModel news = container.findDestination("news");
        // news has a RocketMQ cluster and then a Kafka cluster. Its RocketMQ producer is
        // topic-type (isQueueType false) with real queue news_1 in cluster rocket.
        assertModels(news.getClusters().get(0), "rocketmq.RocketMQ", 1);
        assertModels(news.getClusters().get(1), "kafka.Kafka", 1);
        ProducerModel producer = news.getClusters().get(0).getBrokers().get(0).getProducers().get(0);
        assertEquals("news_1", producer.getRealQueue());
        assertEquals(false, producer.isQueueType());
        assertEquals("news", producer.getSubject());
        assertEquals("rocket", producer.getClusterName());
    }

    @Test
    public void unknownSubjectGivesNull() {
        assertNull(container.findDestination("nothing"));
    }

    /**
     * Checks only the cluster's first broker. count must match both lists, and each class name
     * must end with the type plus ProducerModel or ConsumerModel; for example, "rabbitmq.RabbitMQ"
     * needs a name ending in rabbitmq.RabbitMQProducerModel.
     */
    private static void assertModels(ClusterModel cluster, String type, int count) throws Exception {
        BrokerModel broker = cluster.getBrokers().get(0);
        assertEquals(count, broker.getProducers().size());
        assertEquals(count, broker.getConsumers().size());
        for (ProducerModel producer : broker.getProducers()) {
            assertTrue(producer.getClass().getName().endsWith(type + "ProducerModel"));
        }
        for (ConsumerModel consumer : broker.getConsumers()) {
            assertTrue(consumer.getClass().getName().endsWith(type + "ConsumerModel"));
        }
    }
}
