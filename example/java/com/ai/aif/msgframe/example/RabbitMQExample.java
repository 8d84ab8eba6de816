/*
 * Runs one round trip through the framework: the container singleton resolves the greetings
 * destination, and each consumer model of its first cluster gets a push subscription. The
 * subscription's processor removes the received text from a shared pending list and counts down a
 * latch. A randomly routed producer then sends each argument, and the main thread waits on the
 * latch. The latch and the synchronized list are the only state shared between the main thread and
 * the consumer callbacks. Subscriptions are made before sending, and the exit code reports the
 * outcome: 2 for bad usage, 0 for all received, 1 for a timeout.
 */
package com.ai.aif.msgframe.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

/**
 * Loads msgframe-config.xml from the class path, subscribes a printing processor to the greetings
 * queue, sends the three texts given on the command line and waits until all three are printed.
 */
public class RabbitMQExample {

    public static void main(String[] args) throws Exception {
        // The latch is sized from args.length, so exactly three texts keep the count and the final
        // message consistent; anything else exits with code 2.
        if (args.length != 3) {
            System.err.println("usage: RabbitMQExample <text> <text> <text>");
            System.exit(2);
        }
        // Synchronized because processors remove from consumer threads while the main thread may
        // print the list after a timeout; remove drops only the first equal entry, so duplicate
        // arguments each clear one copy.
        final List<String> pending = Collections.synchronizedList(new ArrayList<String>(Arrays.asList(args)));
        final CountDownLatch latch = new CountDownLatch(args.length);

        SubjectModel greetings = ContainerModel.getInstance().findDestination("greetings");
        List<ConsumerModel> consumers = new ArrayList<ConsumerModel>();
        // Only the first cluster is searched, and the list holds only clusters that had brokers at
        // load, so get(0) throws when none did.
        greetings.getClusters().get(0).findConsumerModel(consumers, "*");
        for (ConsumerModel consumer : consumers) {
            consumer.pushSubscribe("*", Subscribes.Subscribe.Factory.newInstance(), new IConsumerProcessor<MsgFMessage>() {
                @Override
                public void process(MsgFMessage message) {
                    // The cast makes the processor accept only text messages; any other type
                    // throws ClassCastException inside process.
                    String text = ((MsgFTextMessage) message).getText();
                    System.out.println("received: " + text + " (queue " + message.getRealQueueName() + ")");
                    pending.remove(text);
                    latch.countDown();
                }
            });
        }

        // The route is picked once, so all three sends go through the same producer model.
        ProducerModel producer = new RandomStrategy().routeProducer(greetings, new MsgFTextMessage(), null);
        for (String text : args) {
            producer.getNormalProducer().send(new MsgFTextMessage(text), null);
            System.out.println("sent: " + text);
        }
        // Exit 0 only when the latch reaches zero within 5 seconds; otherwise the texts still
        // pending are printed and the exit code is 1.
        if (latch.await(5, TimeUnit.SECONDS)) {
            System.out.println("all 3 messages received");
            System.exit(0);
        }
        System.out.println("not received within 5 seconds: " + pending);
        System.exit(1);
    }
}
