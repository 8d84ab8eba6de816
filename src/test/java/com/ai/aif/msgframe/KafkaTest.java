package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;
import scala.jdk.javaapi.CollectionConverters;

/** Kafka send and consume by polling against a single KRaft node inside the test JVM. */
public class KafkaTest {
    private static final Subscribes.Subscribe PLAIN = Subscribes.Subscribe.Factory.newInstance();
    private static KafkaRaftServer server;
    private static ContainerModel container;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = TestSupport.freePort();
        int controllerPort = TestSupport.freePort();
        String dir = Files.createTempDirectory("kafka").toString();
        Properties props = new Properties();
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        props.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
        props.put("controller.listener.names", "CONTROLLER");
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        props.put("log.dirs", dir);
        props.put("offsets.topic.replication.factor", "1");
        props.put("group.initial.rebalance.delay.ms", "0");
        KafkaConfig config = new KafkaConfig(props);
        StorageTool.formatCommand(System.out, CollectionConverters.asScala(Collections.singletonList(dir)).toSeq(),
                StorageTool.buildMetadataProperties(Uuid.randomUuid().toString(), config),
                MetadataVersion.LATEST_PRODUCTION, false);
        server = new KafkaRaftServer(config, Time.SYSTEM);
        server.startup();
        container = TestSupport.load("kafka.xml", "kafka", port);
    }

    @AfterClass
    public static void stop() {
        server.shutdown();
    }

    static ProducerModel route(String name) throws Exception {
        return new RandomStrategy().routeProducer(container.findDestination(name), new MsgFTextMessage(), null);
    }

    static ConsumerModel consumer(String name) throws Exception {
        return container.findDestination(name).getClusters().get(0).getBrokers().get(0).getConsumers().get(0);
    }

    static String take(BlockingQueue<MsgFMessage> queue) throws InterruptedException {
        MsgFMessage message = queue.poll(60, TimeUnit.SECONDS);
        return message == null ? null : ((MsgFTextMessage) message).getText();
    }

    @Test
    public void sendAndConsumeByPushAndByPull() throws Exception {
        BlockingQueue<MsgFMessage> pushed = new LinkedBlockingQueue<MsgFMessage>();
        TestSupport.Collector.RECEIVED.clear();
        consumer("kq").pushSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) pushed::add);
        consumer("kq").pullSubscribe("*", PLAIN, TestSupport.Collector.class.getName());
        final AtomicInteger completed = new AtomicInteger();
        route("kq").getNormalProducer().send(new MsgFTextMessage("one"), null);
        route("kq").getNormalProducer().send(new MsgFTextMessage("two"), new CompletionListener() {
            public void onCompletion(MsgFMessage message) {
                completed.incrementAndGet();
            }

            public void onException(MsgFMessage message, Exception exception) {
            }
        });
        // both subscriptions share the subject's consumer group, so each message reaches one of them
        Set<String> texts = new HashSet<String>();
        for (int i = 0; i < 2; i++) {
            MsgFMessage message = pushed.poll(30, TimeUnit.SECONDS);
            message = message != null ? message : TestSupport.Collector.RECEIVED.poll(30, TimeUnit.SECONDS);
            texts.add(((MsgFTextMessage) message).getText());
            assertEquals("center1", message.getCenter());
            assertEquals("kafka", message.getCluster());
            assertEquals("kq", message.getDestination());
            assertEquals("kq_1", message.getRealQueueName());
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("one", "two")), texts);
        assertEquals(1, completed.get());
    }

    @Test
    public void orderedMessagesWithOneKeyArriveInOrder() throws Exception {
        BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        consumer("korder").pushSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) received::add);
        // a record with no value, as any Kafka client may write, is skipped and polling goes on
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:" + port);
        try (KafkaProducer<String, byte[]> raw = new KafkaProducer<String, byte[]>(props, new StringSerializer(), new ByteArraySerializer())) {
            raw.send(new ProducerRecord<String, byte[]>("korder", "key", null)).get();
        }
        for (int i = 0; i < 5; i++) {
            route("korder").getNormalProducer().sendOrderMsg(new MsgFTextMessage("m" + i), "key");
        }
        for (int i = 0; i < 5; i++) {
            assertEquals("m" + i, take(received));
        }
        assertNull(consumer("korder").receive("any", 100));
        try {
            consumer("korder").unsubscribe("korder", "*");
            fail("Kafka refuses unsubscribe");
        } catch (MsgFrameClientException expected) {
        }
    }
}
