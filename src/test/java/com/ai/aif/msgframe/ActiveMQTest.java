/*
 * Integration tests that start an in-memory ActiveMQ broker on a free port and load activemq.xml
 * through TestSupport. The live port is passed for amq and a second free port for down, where no
 * broker listens until the down-broker test starts one. Helpers route a producer with
 * RandomStrategy, list the consumer models of a subject's first cluster, and push-subscribe a
 * collecting queue to each of them. The tests cover push and pull consumption, expiry, ordering,
 * request and reply, transactions, unsubscribe, and brokers that join, leave and return. The
 * broker and container are static and shared by every test.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.activemq.ActiveMQConsumerModel;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Subscribes;

/** Every ActiveMQ job against an embedded broker, through the container as a user joins it. */
public class ActiveMQTest {
    /**
     * An empty subscription config, for tests that need no subscribe options.
     */
    private static final Subscribes.Subscribe PLAIN = Subscribes.Subscribe.Factory.newInstance();
    private static BrokerService broker;
    /**
     * A port with no broker at start; the down-broker test starts and stops brokers on it.
     */
    private static int downPort;
    private static ContainerModel container;

    @BeforeClass
    public static void start() throws Exception {
        int port = TestSupport.freePort();
        downPort = TestSupport.freePort();
        broker = startBroker(port);
        container = TestSupport.load("activemq.xml", "amq", port, "down", downPort);
    }

    @AfterClass
    public static void stop() throws Exception {
        broker.stop();
    }

    /**
     * Non-persistent, so messages live only in memory and do not survive a stop; JMX is off.
     */
    static BrokerService startBroker(int port) throws Exception {
        BrokerService service = new BrokerService();
        service.setPersistent(false);
        service.setUseJmx(false);
        service.addConnector("tcp://127.0.0.1:" + port);
        service.start();
        return service;
    }

    static SubjectModel subject(String name) {
        return container.findDestination(name);
    }

    /**
     * Routes with no extra argument. It throws when the subject has no reachable broker, which
     * routable turns into false.
     */
    static ProducerModel route(String name) throws Exception {
        return new RandomStrategy().routeProducer(subject(name), new MsgFTextMessage(), null);
    }

    /**
     * Collects the consumer models of the subject's first cluster only, passing "*" to
     * findConsumerModel.
     */
    static List<ConsumerModel> consumers(String name) throws Exception {
        List<ConsumerModel> list = new ArrayList<ConsumerModel>();
        subject(name).getClusters().get(0).findConsumerModel(list, "*");
        return list;
    }

    /**
     * Push-subscribes every listed consumer model to one queue, so messages sent to any real queue
     * of the subject end up together.
     */
    static BlockingQueue<MsgFMessage> pushAll(String name, Subscribes.Subscribe subscribe) throws Exception {
        BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        for (ConsumerModel consumer : consumers(name)) {
            consumer.pushSubscribe("*", subscribe, (IConsumerProcessor<MsgFMessage>) received::add);
        }
        return received;
    }

    /**
     * Waits up to ten seconds and returns null on timeout, so a missing message makes the next
     * getText call fail instead of the test hanging.
     */
    static MsgFTextMessage take(BlockingQueue<MsgFMessage> queue) throws InterruptedException {
        return (MsgFTextMessage) queue.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void sendAndPushConsumeOnQueueAndTopic() throws Exception {
        BlockingQueue<MsgFMessage> received = pushAll("aq", PLAIN);
        final AtomicInteger completed = new AtomicInteger();
        route("aq").getNormalProducer().send(new MsgFTextMessage("one"), null);
        route("aq").getNormalProducer().send(new MsgFTextMessage("two"), new CompletionListener() {
            public void onCompletion(MsgFMessage message) {
                completed.incrementAndGet();
            }

            public void onException(MsgFMessage message, Exception exception) {
            }
        });
        MsgFTextMessage first = take(received);
        MsgFTextMessage second = take(received);
        assertEquals(1, completed.get());
        // Two routes may pick different real queues, so arrival order is not fixed; the test only
        // checks that one of the two is "one".
        assertTrue(first.getText().equals("one") || second.getText().equals("one"));
        assertEquals("global", first.getGlobalCenter());
        assertEquals("center1", first.getCenter());
        assertEquals("amq", first.getCluster());
        assertEquals("aq", first.getDestination());
        // aq has two real queues and RandomStrategy may pick either one.
        assertTrue(first.getRealQueueName().matches("aq_[12]"));

        TestSupport.Collector.RECEIVED.clear();
        // Subscribes by processor class name instead of by instance. Results are read from
        // Collector's static queue, which is cleared first so earlier entries cannot match.
        consumers("at").get(0).pushSubscribe("*", PLAIN, TestSupport.Collector.class.getName());
        route("at").getNormalProducer().send(new MsgFTextMessage("news"), null);
        MsgFTextMessage news = take(TestSupport.Collector.RECEIVED);
        assertEquals("news", news.getText());
        assertEquals("at_1", news.getRealQueueName());

        // The ActiveMQ producer refuses the one-way mode with a MsgFrameClientException, not the
        // RemoteException that send wraps around other failures.
        MsgFTextMessage oneway = new MsgFTextMessage("oneway");
        oneway.setSendMode(SendMode.ONEWAY.getValue());
        try {
            route("aq").getNormalProducer().send(oneway, null);
            fail("one-way send is not offered by ActiveMQ");
        } catch (MsgFrameClientException e) {
            assertTrue(e.getMessage().contains("Oneway"));
        }
    }

    @Test
    public void pullConsume() throws Exception {
        BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        // a live time applies to its own message only: the next one, sent without, does not expire
        MsgFTextMessage shortLived = new MsgFTextMessage("expired");
        shortLived.setLiveTimes("1");
        route("apull").getNormalProducer().send(shortLived, null);
        route("apull").getNormalProducer().send(new MsgFTextMessage("kept"), null);
        // Sleeps longer than the live time set above, so the first message has expired before the
        // pull starts.
        Thread.sleep(1500);
        consumers("apull").get(0).pullSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) received::add);
        // Only "kept" is delivered; the expired message is dropped.
        assertEquals("kept", take(received).getText());
        // a body class outside the trusted packages is not read, and the pull loop goes on
        route("apull").getNormalProducer().send(new MsgFObjectMessage(new java.awt.Point(1, 2)), null);
        route("apull").getNormalProducer().send(new MsgFTextMessage("pulled"), null);
        // The Point message is skipped, so the next delivery is "pulled".
        MsgFTextMessage message = take(received);
        assertEquals("pulled", message.getText());
        assertEquals("apull", message.getDestination());
    }

    @Test
    public void orderedMessagesArriveInOrder() throws Exception {
        BlockingQueue<MsgFMessage> received = pushAll("aorder", PLAIN);
        for (int i = 0; i < 5; i++) {
            route("aorder").getNormalProducer().sendOrderMsg(new MsgFTextMessage("m" + i), "key");
        }
        for (int i = 0; i < 5; i++) {
            assertEquals("m" + i, take(received).getText());
        }
    }

    /** Another consumer model of the same broker and queue, as a second process builds it. */
    static ActiveMQConsumerModel another(ConsumerModel consumer) throws Exception {
        // Builds a fresh model from the same broker and destination info, so it shares no
        // subscription with the original.
        ActiveMQConsumerModel model = (ActiveMQConsumerModel) consumer;
        return new ActiveMQConsumerModel(model.getBroker(), model.getDestinationInfo());
    }

    @Test
    public void requestGetsReplyAndMissingReplyTimesOut() throws Exception {
        ConsumerModel responder = consumers("areply").get(0);
        // the requester receives through a consumer model that never subscribed
        ConsumerModel consumer = another(responder);
        responder.pushSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) message -> {
            if ("bad".equals(((MsgFTextMessage) message).getText())) {
                throw new IllegalStateException("cannot handle");
            }
        });
        ProducerModel producer = route("areply");
        MsgFTextMessage good = new MsgFTextMessage("good");
        good.setHeaderAttribute(MsgFMessage.HEADER_IS_NEED_RETURN, "true");
        good.setHeaderAttribute(MsgFMessage.HEADER_INDEX, String.valueOf(producer.getIndex()));
        producer.getNormalProducer().send(good, null);
        // A processor that completes without error yields a null reply value. receive waits up to
        // 10 s for the reply matching the message id.
        assertNull(consumer.receive(good.getMsgId(), 10000));
        // The session count is taken after one receive, so the final comparison shows that later
        // receives leave no extra sessions open.
        int sessions = openSessions();

        MsgFTextMessage bad = new MsgFTextMessage("bad");
        bad.setHeaderAttribute(MsgFMessage.HEADER_IS_NEED_RETURN, "true");
        bad.setHeaderAttribute(MsgFMessage.HEADER_INDEX, String.valueOf(producer.getIndex()));
        producer.getNormalProducer().send(bad, null);
        // The processor's exception message comes back as the reply value.
        assertEquals("cannot handle", consumer.receive(bad.getMsgId(), 10000));

        try {
            // No request used this id, so no reply arrives and after 500 ms receive throws with
            // the id in its message.
            consumer.receive("no-such-request", 500);
            fail("no reply must time out");
        } catch (MsgFrameClientException e) {
            assertTrue(e.getMessage().contains("no-such-request"));
        }
        assertEquals("each receive closes what it opened", sessions, openSessions());
    }

    static int openSessions() throws Exception {
        // Reads ActiveMQConnection's private session list by reflection and sums it over every
        // connection that ActiveMQResources caches.
        Field field = ActiveMQConnection.class.getDeclaredField("sessions");
        field.setAccessible(true);
        int count = 0;
        for (List<ActiveMQConnection> connections : ActiveMQResources.getCONN_MAP().values()) {
            for (ActiveMQConnection connection : connections) {
                count += ((List<?>) field.get(connection)).size();
            }
        }
        return count;
    }

    @Test
    public void transactionsCommitRollbackAndRedeliver() throws Exception {
        final AtomicInteger attempts = new AtomicInteger();
        BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        // The first subscribe entry of the loaded config serves as the transacted subscription,
        // and index 1 serves as the non-transacted one in the unsubscribe test.
        Subscribes.Subscribe transacted = ContainerModel.getCfg().getSubscribes().getSubscribeArray(0);
        consumers("atx").get(0).pushSubscribe("*", transacted, (IConsumerProcessor<MsgFMessage>) message -> {
            // Throws on the first delivery only, so "committed" is taken on its redelivery and
            // attempts ends at 2.
            if (attempts.incrementAndGet() == 1) {
                throw new IllegalStateException("first delivery fails");
            }
            received.add(message);
        });
        ProducerModel producer = route("atx");
        IMsgForTxProducerInner tx = producer.getTxProducer();
        tx.send(txMessage(producer, "rolled back"));
        // The rollback discards "rolled back", so it never reaches the consumer; the final
        // one-second poll confirms that nothing else arrives.
        tx.rollback();
        tx.send(txMessage(producer, "committed"));
        tx.commit();
        assertEquals("committed", take(received).getText());
        assertEquals(2, attempts.get());
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    static MsgFMessageTX txMessage(ProducerModel producer, String text) {
        // The wrapper carries the routed producer's real queue and queue type along with the text
        // message.
        MsgFMessageTX message = new MsgFMessageTX(new MsgFTextMessage(text), producer.getSubject(), null);
        message.setRealQueue(producer.getRealQueue());
        message.setQueueType(producer.isQueueType());
        return message;
    }

    @Test
    public void unsubscribeStopsDeliveryOfAcknowledgedMessages() throws Exception {
        Subscribes.Subscribe notTransacted = ContainerModel.getCfg().getSubscribes().getSubscribeArray(1);
        BlockingQueue<MsgFMessage> received = pushAll("aunsub", notTransacted);
        route("aunsub").getNormalProducer().send(new MsgFTextMessage("before"), null);
        assertEquals("before", take(received).getText());
        // unsubscribe is given the subject name and "*".
        consumers("aunsub").get(0).unsubscribe("aunsub", "*");
        route("aunsub").getNormalProducer().send(new MsgFTextMessage("after"), null);
        assertNull(received.poll(1, TimeUnit.SECONDS));
        // transaction="false" acknowledged "before": a new consumer of the queue gets only "after"
        BlockingQueue<MsgFMessage> later = new LinkedBlockingQueue<MsgFMessage>();
        // another gives a model that never subscribed, so this opens a new consumer on the same
        // queue.
        another(consumers("aunsub").get(0)).pushSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) later::add);
        assertEquals("after", take(later).getText());
        assertNull(later.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void brokerDownAtStartJoinsThenLeavesAndReturns() throws Exception {
        try {
            // No broker listens on downPort yet, so routing adown must fail.
            route("adown");
            fail("a broker down at start is not routed to");
        } catch (Exception expected) {
        }
        // atwo has clusters on both ports. Twenty random routes that all land on amq show the
        // cluster that was down at load is left out.
        for (int i = 0; i < 20; i++) {
            assertEquals("a cluster down at load is not routed to", "amq", route("atwo").getClusterName());
        }
        BrokerService late = startBroker(downPort);
        try {
            // The framework reconnects without help from the test; each await allows up to 30 s
            // for the condition.
            assertTrue(TestSupport.await(() -> routable("adown"), 30000));
            assertTrue(TestSupport.await(() -> "amqdown".equals(route("atwo").getClusterName()), 30000));
            BlockingQueue<MsgFMessage> received = pushAll("adown", PLAIN);
            route("adown").getNormalProducer().send(new MsgFTextMessage("late"), null);
            assertEquals("late", take(received).getText());
            // each transactional producer sends on its own broker and commits only its own messages
            ProducerModel onAmq = route("at"), onLate = route("adown");
            onAmq.getTxProducer().send(txMessage(onAmq, "tx elsewhere"));
            onLate.getTxProducer().send(txMessage(onLate, "tx late"));
            onAmq.getTxProducer().commit();
            onLate.getTxProducer().commit();
            // Only the adown subscriber is read, so only "tx late" is expected here; "tx
            // elsewhere" was committed to the at subject on amq.
            assertEquals("tx late", take(received).getText());

            // The cluster config is copied under a new name before the broker stops, so a cluster
            // can be built while that broker is down.
            Clusters.Cluster copy = (Clusters.Cluster) subject("adown").getClusters().get(0).getCfg().copy();
            copy.setName("amqagain");
            late.stop();
            // Waits for the stop to complete before the port is used again.
            late.waitUntilStopped();
            assertTrue(TestSupport.await(() -> !routable("adown"), 30000));
            // a cluster on that broker built while it is down again joins once the broker returns
            ClusterModel again = new ClusterModel(subject("adown"), copy);
            late = startBroker(downPort);
            // The cluster built during the outage must report brokers within 60 s of the broker
            // returning.
            assertTrue(TestSupport.await(again::hasBrokers, 60000));
            assertTrue(TestSupport.await(() -> routable("adown"), 60000));
            route("adown").getNormalProducer().send(new MsgFTextMessage("back"), null);
            assertEquals("back", take(received).getText());
        } finally {
            // Stops whichever broker late holds at this point, which on the normal path is the
            // restarted one.
            late.stop();
        }
    }

    /**
     * Turns a routing failure into false so that await can poll it.
     */
    static boolean routable(String name) {
        try {
            return route(name) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
