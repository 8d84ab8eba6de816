package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

/** Every RabbitMQ job against the machine's RabbitMQ service, through the container. */
public class RabbitMQTest {
    private static final Subscribes.Subscribe PLAIN = Subscribes.Subscribe.Factory.newInstance();
    private static final String RUN = "_" + System.currentTimeMillis();
    private static ContainerModel container;

    @BeforeClass
    public static void load() throws Exception {
        container = TestSupport.load("rabbitmq.xml", "run", RUN);
    }

    static ProducerModel route(String name) throws Exception {
        return new RandomStrategy().routeProducer(container.findDestination(name + RUN), new MsgFTextMessage(), null);
    }

    static ConsumerModel consumer(String name) throws Exception {
        return container.findDestination(name + RUN).getClusters().get(0).getBrokers().get(0).getConsumers().get(0);
    }

    static MsgFTextMessage take(BlockingQueue<MsgFMessage> queue) throws InterruptedException {
        return (MsgFTextMessage) queue.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void queueSendAndPushConsume() throws Exception {
        BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        consumer("rq").pushSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) received::add);
        final AtomicInteger completed = new AtomicInteger();
        route("rq").getNormalProducer().send(new MsgFTextMessage("one"), null);
        route("rq").getNormalProducer().send(new MsgFTextMessage("two"), new CompletionListener() {
            public void onCompletion(MsgFMessage message) {
                completed.incrementAndGet();
            }

            public void onException(MsgFMessage message, Exception exception) {
            }
        });
        MsgFTextMessage first = take(received);
        assertEquals("one", first.getText());
        assertEquals("two", take(received).getText());
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(1, completed.get());
        assertEquals("center1", first.getCenter());
        assertEquals("rabbit", first.getCluster());
        assertEquals("rq" + RUN, first.getDestination());
        assertEquals("rq" + RUN + "_1", first.getRealQueueName());
    }

    @Test
    public void topicReachesEverySubscriber() throws Exception {
        BlockingQueue<MsgFMessage> first = new LinkedBlockingQueue<MsgFMessage>();
        TestSupport.Collector.RECEIVED.clear();
        consumer("rt").pushSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) first::add);
        consumer("rt").pushSubscribe("*", PLAIN, TestSupport.Collector.class.getName());
        route("rt").getNormalProducer().send(new MsgFTextMessage("all"), null);
        assertEquals("all", take(first).getText());
        assertEquals("all", take(TestSupport.Collector.RECEIVED).getText());
    }

    @Test
    public void pullConsumeQueueAndTopic() throws Exception {
        BlockingQueue<MsgFMessage> queue = new LinkedBlockingQueue<MsgFMessage>();
        BlockingQueue<MsgFMessage> topic = new LinkedBlockingQueue<MsgFMessage>();
        consumer("rpull").pullSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) queue::add);
        consumer("rtpull").pullSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) topic::add);
        Thread.sleep(1000);
        route("rpull").getNormalProducer().send(new MsgFTextMessage("q"), null);
        route("rtpull").getNormalProducer().send(new MsgFTextMessage("t"), null);
        assertEquals("q", take(queue).getText());
        assertEquals("t", take(topic).getText());
    }

    @Test
    public void orderedMessagesArriveInOrder() throws Exception {
        BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        consumer("rorder").pushSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) received::add);
        for (int i = 0; i < 5; i++) {
            route("rorder").getNormalProducer().sendOrderMsg(new MsgFTextMessage("m" + i), "key");
        }
        for (int i = 0; i < 5; i++) {
            assertEquals("m" + i, take(received).getText());
        }
    }

    @Test
    public void needReturnMessageIsAnsweredOnReplyQueue() throws Exception {
        consumer("rreply").pushSubscribe("*", PLAIN, (IConsumerProcessor<MsgFMessage>) message -> { });
        ProducerModel producer = route("rreply");
        MsgFTextMessage request = new MsgFTextMessage("ask");
        request.setHeaderAttribute(MsgFMessage.HEADER_IS_NEED_RETURN, "true");
        request.setHeaderAttribute(MsgFMessage.HEADER_INDEX, String.valueOf(producer.getIndex()));
        producer.getNormalProducer().send(request, null);

        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://guest:guest@127.0.0.1:5672");
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            channel.queueDeclare(producer.getRealQueue() + "_reply", true, false, true, null);
            GetResponse[] reply = new GetResponse[1];
            assertTrue(TestSupport.await(() -> (reply[0] = channel.basicGet(producer.getRealQueue() + "_reply", true)) != null, 10000));
            assertEquals(request.getMsgId(), MessageCovertUtil.transRabbitMQMessage(reply[0].getBody()).getMsgId());
        }
        assertNull(consumer("rreply").receive(request.getMsgId(), 100));
        assertNull(producer.getTxProducer());
        try {
            consumer("rreply").unsubscribe("rreply" + RUN, "*");
            fail("RabbitMQ refuses unsubscribe");
        } catch (MsgFrameClientException expected) {
        }
    }
}
