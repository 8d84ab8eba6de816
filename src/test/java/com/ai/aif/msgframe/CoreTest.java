/*
 * Tests the framework core against one in-memory ActiveMQ broker, with configuration read in the
 * config-centre (amber) mode. Setup writes the config and rule files to a temp directory and puts
 * an amber.properties naming them on a temp class path, which it installs as the thread's context
 * loader. It sets the amber system properties and only then builds the container. The tests check
 * path defaults, destination rules and their reload, routing strategies, send and consume hooks
 * with the exception handler, serializers and message conversions, and string splitting. Recorder
 * collects hook and handler calls in static collections shared across tests.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import javax.jms.JMSException;

import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.ConsumeMsgContext;
import com.ai.aif.msgframe.common.hook.IConsumeMessageHook;
import com.ai.aif.msgframe.common.hook.ISendMessageHook;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.io.transport.JsonSerialize;
import com.ai.aif.msgframe.common.io.transport.KryoSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.impl.AbstractStrategy;
import com.ai.aif.msgframe.common.route.impl.ConsistentHashStrategy;
import com.ai.aif.msgframe.common.route.impl.CustomDestinationRule;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.ai.aif.msgframe.common.util.AmberUtil;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.StringUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

/** Config-centre mode, destination rules, routing, hooks, exception handler, serializers, string split. */
public class CoreTest {
    /**
     * The path system properties that amber mode sets; the default-path test clears them and
     * restores them afterwards.
     */
    private static final String[] PATH_KEYS = {"msgframe.config.path", "msgframe.destinationRule.path", "msgframe.properties.path"};
    private static BrokerService broker;
    private static ContainerModel container;

    /** Hooks and exception handler named in core.xml: they record what they are given. */
    public static class Recorder implements IConsumeMessageHook, ISendMessageHook, IExceptionPersitence {
        static final List<String> EVENTS = new CopyOnWriteArrayList<String>();
        static final BlockingQueue<String> FAILURES = new LinkedBlockingQueue<String>();

        public void consumeMessageBefore(ConsumeMsgContext context) throws Exception {
            String text = ((MsgFTextMessage) context.getMessage()).getText();
            EVENTS.add("consumeBefore " + text + " " + context.getQueue() + " " + context.getClusterName());
            // "dup" text throws a unique-constraint SQL error, which the hooks test expects to
            // reach processException. "sql" text throws another SQL error, and that message is
            // still delivered.
            if (text.startsWith("dup")) {
                throw new SQLException("ORA-00001: 违反唯一约束条件");
            }
            if (text.startsWith("sql")) {
                throw new SQLException("connection reset");
            }
        }

        public void consumeMessageAfter(ConsumeMsgContext context) {
            EVENTS.add("consumeAfter " + ((MsgFTextMessage) context.getMessage()).getText() + " " + context.isSuccess());
        }

        public void sendMessageBefore(SendMsgContext context) {
            EVENTS.add("sendBefore " + ((MsgFTextMessage) context.getMsg()).getText() + " " + context.getQueue());
        }

        public void sendMessageAfter(SendMsgContext context) {
            EVENTS.add("sendAfter " + ((MsgFTextMessage) context.getMsg()).getText() + " " + context.isSendSucess());
        }

        /**
         * Records text, center and topic, for example "dup center1 hooked".
         */
        public void processException(MsgFMessage message, String centerName, String topic, Exception ex) {
            FAILURES.add(((MsgFTextMessage) message).getText() + " " + centerName + " " + topic);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        int port = TestSupport.freePort();
        broker = ActiveMQTest.startBroker(port);
        Path amberDir = Files.createTempDirectory("amber");
        // core.xml is built by TestSupport.resource with the broker port and written under the
        // amber directory along with the rule file.
        Files.write(amberDir.resolve("core-config.xml"), TestSupport.resource("config/core.xml", "amq", port).getBytes(StandardCharsets.UTF_8));
        Files.write(amberDir.resolve("core-rule.xml"), TestSupport.resource("config/rule.xml").getBytes(StandardCharsets.UTF_8));
        Path classDir = Files.createTempDirectory("classpath");
        Files.write(classDir.resolve("amber.properties"),
                "msgframe.config.path=core-config.xml\nmsgframe.destinationRule.path=core-rule.xml\n".getBytes(StandardCharsets.UTF_8));
        // The loader and the system properties are both in place before
        // ContainerModel.getInstance, so the container is built in amber mode from these files.
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[] {classDir.toUri().toURL()}, CoreTest.class.getClassLoader()));
        System.setProperty("amber.config.dir", amberDir.toString());
        System.setProperty("msgframe.config.type", "amber");
        container = ContainerModel.getInstance();
    }

    @AfterClass
    public static void stop() throws Exception {
        broker.stop();
    }

    @Test
    public void amberModeLoadsBothFilesThroughTheConfigCentre() throws Exception {
        assertEquals("core-config.xml", System.getProperty("msgframe.config.path"));
        assertEquals("core-rule.xml", System.getProperty("msgframe.destinationRule.path"));
        // amber.properties does not set msgframe.properties.path, so it keeps its default.
        assertEquals("msgframe.properties", System.getProperty("msgframe.properties.path"));
        assertEquals("tagged_north_1", producers("tagged").get(0).getRealQueue());

        // without amber.properties each path takes its default
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String[] saved = new String[PATH_KEYS.length];
        try {
            Thread.currentThread().setContextClassLoader(CoreTest.class.getClassLoader());
            for (int i = 0; i < PATH_KEYS.length; i++) {
                // clearProperty returns the previous value, which is kept for the finally block.
                saved[i] = System.clearProperty(PATH_KEYS[i]);
            }
            // The test's own class loader cannot see the temp amber.properties, so each cleared
            // key takes its default name.
            AmberUtil.initEnvironmentConfig();
            assertEquals("msgframe-config.xml", System.getProperty(PATH_KEYS[0]));
            assertEquals("destination_rule.xml", System.getProperty(PATH_KEYS[1]));
            assertEquals("msgframe.properties", System.getProperty(PATH_KEYS[2]));
        } finally {
            // Restores the loader and paths so that later tests still see amber mode.
            Thread.currentThread().setContextClassLoader(loader);
            for (int i = 0; i < PATH_KEYS.length; i++) {
                System.setProperty(PATH_KEYS[i], saved[i]);
            }
        }
    }

    /**
     * Gathers producers across every cluster and broker of the subject.
     */
    static List<ProducerModel> producers(String subject) throws Exception {
        List<ProducerModel> list = new ArrayList<ProducerModel>();
        for (ClusterModel cluster : container.findDestination(subject).getClusters()) {
            for (BrokerModel broker : cluster.getBrokers()) {
                list.addAll(broker.getProducers());
            }
        }
        return list;
    }

    static List<String> queues(List<DestinationInfo> infos) {
        List<String> names = new ArrayList<String>();
        for (DestinationInfo info : infos) {
            names.add(info.toString());
        }
        return names;
    }

    @Test
    public void destinationRulesMakeQueuesAndReloadKeepsOldRulesOnBadFile() throws Exception {
        SubjectModel routed = container.findDestination("routed");
        // routed numbers its queues directly, while tagged uses the custom rule of one queue per
        // area and number; the replacement below, area east with number 1, gives tagged_east_1.
        assertEquals(java.util.Arrays.asList("routed_1", "routed_2"), queues(routed.getDestinationRule().makeDestinations(routed)));
        SubjectModel tagged = container.findDestination("tagged");
        CustomDestinationRule rule = (CustomDestinationRule) tagged.getDestinationRule();
        assertEquals(java.util.Arrays.asList("tagged_north_1", "tagged_north_2", "tagged_south_1"), queues(rule.makeDestinations(tagged)));

        String replaced = "<destinationRuleCfg xmlns=\"http://www.asiainfo.com/msgframe/destinationrule\">"
                + "<subject name=\"tagged\"><area name=\"east\" number=\"1\"/></subject></destinationRuleCfg>";
        try {
            // A file that fails to parse returns false and leaves the previous three queues in
            // place.
            assertFalse(CustomDestinationRule.reloadRule(new ByteArrayInputStream("<broken".getBytes(StandardCharsets.UTF_8))));
            assertEquals(3, rule.makeDestinations(tagged).size());
            assertTrue(CustomDestinationRule.reloadRule(new ByteArrayInputStream(replaced.getBytes(StandardCharsets.UTF_8))));
            assertEquals(java.util.Arrays.asList("tagged_east_1"), queues(rule.makeDestinations(tagged)));
            // Rules that no longer mention tagged make makeDestinations throw for it.
            assertTrue(CustomDestinationRule.reloadRule(new ByteArrayInputStream(replaced.replace("tagged", "other").getBytes(StandardCharsets.UTF_8))));
            try {
                rule.makeDestinations(tagged);
                fail("a subject missing from the rules is refused");
            } catch (MsgFrameClientException expected) {
            }
        } finally {
            // Reloads the class-path rule file so other tests see the original queues.
            CustomDestinationRule.reloadRule(CoreTest.class.getClassLoader().getResourceAsStream("config/rule.xml"));
        }
    }

    static MsgFTextMessage tagged(String tag) {
        MsgFTextMessage message = new MsgFTextMessage("x");
        message.setFilterTag(tag);
        return message;
    }

    @Test
    public void routingFollowsTagsClustersAndOrderIds() throws Exception {
        SubjectModel tagged = container.findDestination("tagged");
        RandomStrategy random = new RandomStrategy();
        for (int i = 0; i < 10; i++) {
            // Tag south has a single queue, so every random route with it lands on tagged_south_1.
            // north has two queues, so only the tag is checked.
            assertEquals("tagged_south_1", random.routeProducer(tagged, tagged("south"), null).getRealQueue());
            assertEquals("north", random.routeProducer(tagged, tagged("north"), null).getTag());
        }
        try {
            // A tag that no producer carries throws MsgFrameClientException instead of returning
            // null.
            random.routeProducer(tagged, tagged("west"), null);
            fail("a tag no producer has is an error");
        } catch (MsgFrameClientException expected) {
        }

        SubjectModel routed = container.findDestination("routed");
        ClusterModel c2 = routed.getClusters().get(1);
        for (int i = 0; i < 10; i++) {
            // A cluster passed as the extra argument pins every route to that cluster.
            assertEquals("c2", random.routeProducer(routed, tagged("*"), c2).getClusterName());
        }

        ConsistentHashStrategy hash = new ConsistentHashStrategy();
        List<String> seen = new ArrayList<String>();
        // Each order id must give the same producer and consumer instance on every call, while the
        // twenty ids together must reach more than one cluster and queue pair.
        for (int i = 0; i < 20; i++) {
            ProducerModel producer = hash.routeProducer(routed, tagged("*"), "order-" + i);
            assertSame(producer, hash.routeProducer(routed, tagged("*"), "order-" + i));
            ConsumerModel consumer = hash.routeConsumer(routed, tagged("*"), "order-" + i);
            assertSame(consumer, hash.routeConsumer(routed, tagged("*"), "order-" + i));
            seen.add(producer.getClusterName() + producer.getRealQueue());
        }
        assertTrue(new java.util.HashSet<String>(seen).size() > 1);

        // A strategy whose producer step returns null shows that the base class turns a missing
        // producer into an exception.
        AbstractStrategy<Object> none = new AbstractStrategy<Object>() {
            protected ClusterModel routeCluster(List<ClusterModel> clusters, Object ext) {
                return clusters.get(0);
            }

            protected BrokerModel routeBroker(List<BrokerModel> brokers, Object ext) {
                return brokers.get(0);
            }

            protected ProducerModel routeProducer(List<ProducerModel> producers, Object ext) {
                return null;
            }
        };
        try {
            none.routeProducer(routed, tagged("*"), null);
            fail("no producer found is an error");
        } catch (MsgFrameClientException expected) {
        }
    }

    @Test
    public void hooksRunAroundSendAndConsumeAndFailuresReachTheHandler() throws Exception {
        Recorder.EVENTS.clear();
        BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        SubjectModel hooked = container.findDestination("hooked");
        // Subscribes the first consumer model of hooked; the processor throws for "fail" and
        // queues everything else.
        hooked.getClusters().get(0).getBrokers().get(0).getConsumers().get(0).pushSubscribe("*",
                Subscribes.Subscribe.Factory.newInstance(), (IConsumerProcessor<MsgFMessage>) message -> {
                    if ("fail".equals(((MsgFTextMessage) message).getText())) {
                        throw new IllegalStateException("processor failed");
                    }
                    received.add(message);
                });
        ProducerModel producer = new RandomStrategy().routeProducer(hooked, new MsgFTextMessage(), null);
        // Expected outcomes: "ok" is delivered, and "sql" fails in consumeBefore but is still
        // delivered. "dup" and "fail" reach processException with center1 and topic hooked, and
        // nothing more is delivered.
        for (String text : new String[] {"ok", "sql", "dup", "fail"}) {
            producer.getNormalProducer().send(new MsgFTextMessage(text), null);
        }
        assertEquals("ok", ((MsgFTextMessage) received.poll(10, TimeUnit.SECONDS)).getText());
        assertEquals("sql", ((MsgFTextMessage) received.poll(10, TimeUnit.SECONDS)).getText());
        assertEquals("dup center1 hooked", Recorder.FAILURES.poll(10, TimeUnit.SECONDS));
        assertEquals("fail center1 hooked", Recorder.FAILURES.poll(10, TimeUnit.SECONDS));
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        assertTrue(Recorder.EVENTS.containsAll(java.util.Arrays.asList(
                "sendBefore ok hooked_1", "sendAfter ok true", "consumeBefore ok hooked_1 c1", "consumeAfter ok true",
                "consumeAfter sql true", "consumeAfter dup false", "consumeAfter fail false")));
        // For the same message, sendBefore is recorded before sendAfter.
        assertTrue(Recorder.EVENTS.indexOf("sendBefore ok hooked_1") < Recorder.EVENTS.indexOf("sendAfter ok true"));

        // a send refused before its hook context exists is refused as without hooks
        MsgFTextMessage oneway = new MsgFTextMessage("oneway");
        oneway.setSendMode(SendMode.ONEWAY.getValue());
        List<Exception> told = new ArrayList<Exception>();
        try {
            producer.getNormalProducer().send(oneway, new CompletionListener() {
                public void onCompletion(MsgFMessage message) {
                }

                public void onException(MsgFMessage message, Exception exception) {
                    told.add(exception);
                }
            });
            fail("one-way send is not offered by ActiveMQ");
        } catch (MsgFrameClientException e) {
            assertTrue(e.getMessage().contains("Oneway"));
        }
        // The listener hears of the refusal exactly once.
        assertEquals(1, told.size());
        try {
            // sendOrderMsg surfaces the same refusal as the cause of a RemoteException.
            producer.getNormalProducer().sendOrderMsg(oneway, "key");
            fail("one-way ordered send is not offered by ActiveMQ");
        } catch (RemoteException e) {
            assertTrue(e.getCause().getMessage().contains("Oneway"));
        }
        MsgFMessageTX txOneway = ActiveMQTest.txMessage(producer, "oneway");
        txOneway.getMessage().setSendMode(SendMode.ONEWAY.getValue());
        try {
            // The transactional producer also refuses the one-way mode.
            producer.getTxProducer().send(txOneway);
            fail("one-way transactional send is not offered by ActiveMQ");
        } catch (MsgFrameClientException e) {
            assertTrue(e.getMessage().contains("Oneway"));
        }
    }

    /** A bean carried by object messages. */
    public static class Bean implements Serializable {
        private static final long serialVersionUID = 1L;
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    static MsgFObjectMessage objectMessage() {
        Bean bean = new Bean();
        bean.setName("bean");
        MsgFObjectMessage message = new MsgFObjectMessage(bean);
        message.setHeaderAttribute("k", "v");
        return message;
    }

    @Test
    public void serializersAndConversionsRoundTrip() throws Exception {
        MsgFTextMessage text = new MsgFTextMessage("hello");
        text.setHeaderAttribute("k", "v");
        // The JDK and Kryo round trips keep text, id and headers. The JSON round trip is checked
        // for text, and for an object message for payload, id and filter tag.
        assertSameText(text, new JdkSerialize().deSerialize(new JdkSerialize().serialize(text)));
        assertSameText(text, new KryoSerialize().deSerialize(new KryoSerialize().serialize(text)));
        assertEquals("hello", ((MsgFTextMessage) new JsonSerialize().deSerialize(new JsonSerialize().serialize(text))).getText());
        MsgFObjectMessage object = new MsgFObjectMessage("payload");
        MsgFObjectMessage viaJson = (MsgFObjectMessage) new JsonSerialize().deSerialize(new JsonSerialize().serialize(object));
        assertEquals("payload", viaJson.getMsg());
        assertEquals(object.getMsgId(), viaJson.getMsgId());
        assertEquals(object.getFilterTag(), viaJson.getFilterTag());

        assertSameText(text, MessageCovertUtil.transActiveMQMessage(MessageCovertUtil.transActiveMQMessage(text)));
        MsgFObjectMessage bean = objectMessage();
        // The object case goes out through transActiveMQMessageBak and comes back through
        // transActiveMQMessage, keeping the bean and its id.
        MsgFObjectMessage viaText = (MsgFObjectMessage) MessageCovertUtil.transActiveMQMessage(MessageCovertUtil.transActiveMQMessageBak(bean));
        assertEquals("bean", ((Bean) viaText.getMsg()).getName());
        assertEquals(bean.getMsgId(), viaText.getMsgId());

        DestinationInfo topic = new DestinationInfo("topic", null);
        // ext turns the outgoing RocketMQ Message into the MessageExt form a consumer would
        // receive, so each conversion is tested in both directions.
        assertEquals(text.getMsgId(), MessageCovertUtil.transRocketMQMessage(ext(MessageCovertUtil.transRocketMQMessage(topic, text))).getMsgId());
        MsgFObjectMessage viaRocket = (MsgFObjectMessage) MessageCovertUtil.transRocketMQMessage(ext(MessageCovertUtil.transRocketMQMessage(topic, bean)));
        assertEquals("bean", ((Bean) viaRocket.getMsg()).getName());
        assertEquals("v", viaRocket.getHeaderAttribute("k"));

        // a body class outside the trusted packages is not built from the received bytes or JSON
        MsgFObjectMessage foreign = new MsgFObjectMessage(new java.awt.Point(1, 2));
        // For the untrusted body, JDK deserialize returns null, the RocketMQ path throws
        // MsgFrameClientException and the ActiveMQ path throws a JMSException.
        assertNull(new JdkSerialize().deSerialize(new JdkSerialize().serialize(foreign)));
        try {
            MessageCovertUtil.transRocketMQMessage(ext(MessageCovertUtil.transRocketMQMessage(topic, foreign)));
            fail("an untrusted body class is refused");
        } catch (MsgFrameClientException expected) {
        }
        try {
            MessageCovertUtil.transActiveMQMessage(MessageCovertUtil.transActiveMQMessageBak(foreign));
            fail("an untrusted body class is refused");
        } catch (JMSException expected) {
        }
        // a body that does not convert is an error, not a message with a raw JSON payload
        Message broken = MessageCovertUtil.transRocketMQMessage(topic, bean);
        // The body names Bean as classType but holds a plain string, which cannot become a Bean.
        broken.setBody("{\"classType\":\"com.ai.aif.msgframe.CoreTest$Bean\",\"msg\":\"x\"}".getBytes("UTF-8"));
        try {
            MessageCovertUtil.transRocketMQMessage(ext(broken));
            fail("a body that does not convert is refused");
        } catch (MsgFrameClientException expected) {
        }
    }

    static void assertSameText(MsgFTextMessage expected, MsgFMessage actual) {
        assertEquals(expected.getText(), ((MsgFTextMessage) actual).getText());
        assertEquals(expected.getMsgId(), actual.getMsgId());
        assertEquals(expected.getHeaderMap(), actual.getHeaderMap());
    }

    /**
     * Copies body and properties and sets a born host, as a received message would carry one.
     */
    static MessageExt ext(Message message) {
        MessageExt ext = new MessageExt();
        ext.setBody(message.getBody());
        MessageAccessor.setProperties(ext, message.getProperties());
        ext.setBornHost(new InetSocketAddress("127.0.0.1", 1));
        return ext;
    }

    @Test
    public void stringSplitGivesPiecesOfAtMostLen() {
        // Pieces are at most 3 characters long with the last one shorter, so 7 characters give 3,
        // 3 and 1. Blank or null input gives null.
        assertArrayEquals(new String[] {"abc", "def", "g"}, StringUtil.stringSpilt("abcdefg", 3));
        assertArrayEquals(new String[] {"abc"}, StringUtil.stringSpilt("abc", 3));
        assertNull(StringUtil.stringSpilt("  ", 3));
        assertNull(StringUtil.stringSpilt(null, 3));
    }
}
