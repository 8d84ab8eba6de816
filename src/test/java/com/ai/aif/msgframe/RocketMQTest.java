package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQConsumerModel;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQTranMsgForProducer;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Subscribes;

/** Every RocketMQ job against an embedded name server and broker, through the container. */
public class RocketMQTest {
    private static final Subscribes.Subscribe PLAIN = Subscribes.Subscribe.Factory.newInstance();
    private static NamesrvController namesrv;
    private static BrokerController broker;
    private static ContainerModel container;

    @BeforeClass
    public static void start() throws Exception {
        // as the broker's own start script does, so the name server reads the registration body
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        int namesrvPort = TestSupport.freePort();
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(namesrvPort);
        namesrv = new NamesrvController(new NamesrvConfig(), namesrvNetty);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr("127.0.0.1:" + namesrvPort);
        brokerConfig.setAutoCreateTopicEnable(true);
        brokerConfig.setTransactionCheckInterval(1000);
        brokerConfig.setTransactionTimeOut(1000);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(TestSupport.freePort());
        MessageStoreConfig store = new MessageStoreConfig();
        String dir = Files.createTempDirectory("rocketmq").toString();
        store.setStorePathRootDir(dir);
        store.setStorePathCommitLog(dir + "/commitlog");
        store.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        store.setMappedFileSizeConsumeQueue(60000);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        broker.initialize();
        broker.start();

        // the broker's topics reach the name server with its periodic registration
        container = TestSupport.load("rocketmq.xml", "namesrv", namesrvPort);
        // The transaction producer creates every configured topic when it starts.
        route("rktx").getTxProducer();
    }

    @AfterClass
    public static void stop() {
        broker.shutdown();
        namesrv.shutdown();
    }

    static ProducerModel route(String name) throws Exception {
        return new RandomStrategy().routeProducer(container.findDestination(name), new MsgFTextMessage(), null);
    }

    static ConsumerModel consumer(String name) throws Exception {
        return container.findDestination(name).getClusters().get(0).getBrokers().get(0).getConsumers().get(0);
    }

    static BlockingQueue<MsgFMessage> push(String name, Subscribes.Subscribe subscribe) throws Exception {
        BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        consumer(name).pushSubscribe("*", subscribe, (IConsumerProcessor<MsgFMessage>) received::add);
        return received;
    }

    static MsgFMessage take(BlockingQueue<MsgFMessage> queue) throws InterruptedException {
        return queue.poll(20, TimeUnit.SECONDS);
    }

    static String text(MsgFMessage message) {
        return ((MsgFTextMessage) message).getText();
    }

    @Test
    public void sendSyncAsyncAndOneWayAndPushConsume() throws Exception {
        BlockingQueue<MsgFMessage> received = push("rkq", PLAIN);
        final BlockingQueue<MsgFMessage> completed = new LinkedBlockingQueue<MsgFMessage>();
        route("rkq").getNormalProducer().send(new MsgFTextMessage("sync"), null);
        route("rkq").getNormalProducer().send(new MsgFTextMessage("async"), new CompletionListener() {
            public void onCompletion(MsgFMessage message) {
                completed.add(message);
            }

            public void onException(MsgFMessage message, Exception exception) {
            }
        });
        MsgFTextMessage oneway = new MsgFTextMessage("oneway");
        oneway.setSendMode(SendMode.ONEWAY.getValue());
        route("rkq").getNormalProducer().send(oneway, null);
        assertNotNull(take(completed).getHeaderAttribute("RocketMQ_SendResult"));
        java.util.Set<String> texts = new java.util.HashSet<String>();
        MsgFMessage first = take(received);
        texts.add(text(first));
        texts.add(text(take(received)));
        texts.add(text(take(received)));
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("sync", "async", "oneway")), texts);
        assertEquals("center1", first.getCenter());
        assertEquals("rocket", first.getCluster());
        assertEquals("rkq", first.getDestination());
        assertEquals("rkq_1", first.getRealQueueName());

        TestSupport.Collector.RECEIVED.clear();
        consumer("rkt").pushSubscribe("*", PLAIN, TestSupport.Collector.class.getName());
        route("rkt").getNormalProducer().send(new MsgFTextMessage("news"), null);
        assertEquals("news", text(take(TestSupport.Collector.RECEIVED)));
    }

    @Test
    public void failingProcessorGetsMessageAgainUpToMaxReconsumeTimes() throws Exception {
        final AtomicInteger deliveries = new AtomicInteger();
        Subscribes.Subscribe retry = ContainerModel.getCfg().getSubscribes().getSubscribeArray(0);
        consumer("rkretry").pushSubscribe("*", retry, (IConsumerProcessor<MsgFMessage>) message -> {
            deliveries.incrementAndGet();
            throw new IllegalStateException("always fails");
        });
        MsgFTextMessage message = new MsgFTextMessage("retry");
        message.setReconsumePeriodLevel("1");
        route("rkretry").getNormalProducer().send(message, null);
        assertTrue(TestSupport.await(() -> deliveries.get() == 3, 30000));
        Thread.sleep(3000);
        assertEquals(3, deliveries.get());

        // a message whose level cannot be read is handed back (here straight to the dead letters)
        push("rkbad", ContainerModel.getCfg().getSubscribes().getSubscribeArray(1));
        MsgFTextMessage bad = new MsgFTextMessage("bad level");
        bad.setReconsumePeriodLevel("soon");
        route("rkbad").getNormalProducer().send(bad, null);
        String dlq = MixAll.getDLQTopic(((RocketMQConsumerModel) consumer("rkbad")).generationUniqueKey());
        assertTrue(TestSupport.await(() -> broker.getTopicConfigManager().selectTopicConfig(dlq) != null, 20000));
        // so is an ordered message whose body cannot be read
        push("rkbadorder", ContainerModel.getCfg().getSubscribes().getSubscribeArray(1));
        route("rkbadorder").getNormalProducer().sendOrderMsg(new MsgFObjectMessage(new java.awt.Point(1, 2)), "key");
        String orderDlq = MixAll.getDLQTopic(((RocketMQConsumerModel) consumer("rkbadorder")).generationUniqueKey());
        assertTrue(TestSupport.await(() -> broker.getTopicConfigManager().selectTopicConfig(orderDlq) != null, 20000));
    }

    @Test
    public void orderedMessagesWithOneKeyArriveInOrder() throws Exception {
        BlockingQueue<MsgFMessage> received = push("rkorder", PLAIN);
        for (int i = 0; i < 6; i++) {
            route("rkorder").getNormalProducer().sendOrderMsg(new MsgFTextMessage("m" + i), "key");
        }
        for (int i = 0; i < 6; i++) {
            assertEquals("m" + i, text(take(received)));
        }
    }

    @Test
    public void pullConsumeQueueAndTopic() throws Exception {
        BlockingQueue<MsgFMessage> queue = new LinkedBlockingQueue<MsgFMessage>();
        BlockingQueue<MsgFMessage> topic = new LinkedBlockingQueue<MsgFMessage>();
        consumer("rkpull").pullSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) queue::add);
        consumer("rktpull").pullSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) topic::add);
        route("rkpull").getNormalProducer().send(new MsgFTextMessage("q"), null);
        route("rktpull").getNormalProducer().send(new MsgFTextMessage("t"), null);
        assertEquals("q", text(take(queue)));
        assertEquals("t", text(take(topic)));
    }

    @Test
    public void transactionCommitsDeliverAndRollbacksNever() throws Exception {
        BlockingQueue<MsgFMessage> received = push("rktx", PLAIN);
        ProducerModel producer = route("rktx");
        producer.getTxProducer().sendMessageInTransaction(new MsgFTextMessage("rolled back"),
                (msg, arg) -> LocalTransactionState.ROLLBACK_MESSAGE);
        producer.getTxProducer().sendMessageInTransaction(new MsgFTextMessage("unknown"),
                (msg, arg) -> LocalTransactionState.UNKNOW);
        producer.getTxProducer().sendMessageInTransaction(new MsgFTextMessage("committed"),
                (msg, arg) -> LocalTransactionState.COMMIT_MESSAGE);
        assertEquals("committed", text(take(received)));
        // the broker checks the unknown one within seconds; the check listener does not commit it
        assertNull(received.poll(4, TimeUnit.SECONDS));

        // a transactional client whose topics cannot be created is shut down, not left running
        Clusters.Cluster dead = (Clusters.Cluster) ContainerModel.getCfg().getClusters().getClusterArray(0).copy();
        dead.setName("rocketdead");
        dead.getUrlArray(0).setStringValue("127.0.0.1:" + TestSupport.freePort());
        ProducerModel unreachable = new ClusterModel(container.findDestination("rktx"), dead).getBrokers().get(0).getProducers().get(0);
        int clients = clientThreads();
        try {
            unreachable.getTxProducer();
            fail("no topics can be created without a name server");
        } catch (MsgFrameClientException expected) {
        }
        assertTrue(TestSupport.await(() -> clientThreads() == clients, 10000));
    }

    static int clientThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().startsWith("MQClientFactoryScheduledThread") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void halfMessagesCommitAndRollback() throws Exception {
        BlockingQueue<MsgFMessage> received = push("rkhalf", PLAIN);
        RocketMQTranMsgForProducer half = new RocketMQTranMsgForProducer(
                ContainerModel.getCfg().getClusters().getClusterArray(0), msg -> LocalTransactionState.UNKNOW);
        SendResult kept = half.send("rkhalf", new MsgFTextMessage("kept"));
        SendResult dropped = half.send("rkhalf", new MsgFTextMessage("dropped"));
        assertNull(received.poll(1, TimeUnit.SECONDS));
        assertTrue(half.rollbackMessage(dropped));
        assertTrue(half.commitMessage(kept));
        assertEquals("kept", text(take(received)));
        assertNull(received.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void needReturnMessageIsAnsweredOnReplyTopic() throws Exception {
        BlockingQueue<MsgFMessage> replies = push("rkreply_reply", PLAIN);
        push("rkreply", PLAIN);
        ProducerModel producer = route("rkreply");
        MsgFTextMessage request = new MsgFTextMessage("ask");
        request.setHeaderAttribute(MsgFMessage.HEADER_IS_NEED_RETURN, "true");
        request.setHeaderAttribute(MsgFMessage.HEADER_INDEX, String.valueOf(producer.getIndex()));
        producer.getNormalProducer().send(request, null);
        assertEquals(request.getMsgId(), take(replies).getMsgId());

        assertNull(consumer("rkreply").receive(request.getMsgId(), 100));
        try {
            consumer("rkreply").unsubscribe("rkreply", "*");
            fail("RocketMQ refuses unsubscribe");
        } catch (MsgFrameClientException expected) {
        }
    }
}
