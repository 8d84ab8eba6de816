/*
 * Test helpers that give a free TCP port, fill ${key} placeholders in class-path templates and
 * poll a condition until a deadline. load writes a filled template as msgframe-config.xml into a
 * new temp folder and puts that folder on the current thread's context class loader before calling
 * ContainerModel.getInstance(). Collector appends every processed message to one static queue that
 * tests read.
 */
package com.ai.aif.msgframe;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

/** Shared test plumbing: ports, a configuration on the context class path, waiting. */
public final class TestSupport {

    private TestSupport() {
    }

    public static int freePort() throws Exception {
        // Port 0 makes the OS pick an unused port, which is released when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Text of a test resource with each ${key} replaced by the value after it. */
    public static String resource(String name, Object... keyValues) throws Exception {
        try (InputStream in = TestSupport.class.getClassLoader().getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // Arguments come in key, value pairs, so an odd count fails on the last key. Pairs
            // apply in order: resource(n, "port", 61616) turns ${port} into 61616.
            for (int i = 0; i < keyValues.length; i += 2) {
                text = text.replace("${" + keyValues[i] + "}", String.valueOf(keyValues[i + 1]));
            }
            return text;
        }
    }

    /** Writes config/NAME as msgframe-config.xml into a folder on the context class path and loads the container. */
    public static ContainerModel load(String template, Object... keyValues) throws Exception {
        Path dir = Files.createTempDirectory("msgframe");
        Files.write(dir.resolve("msgframe-config.xml"), resource("config/" + template, keyValues).getBytes(StandardCharsets.UTF_8));
        // The URLClassLoader delegates to its parent first, so a msgframe-config.xml already on
        // the test class path is found before this temp copy.
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[] {dir.toUri().toURL()}, TestSupport.class.getClassLoader()));
        return ContainerModel.getInstance();
    }

    public static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 100 ms and calls the condition once more after the deadline, so millis of 0
        // still checks it once.
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.call();
    }

    /** A processor given by class name: it keeps what it receives. */
    public static class Collector implements IConsumerProcessor<MsgFMessage> {
        /**
         * Static, so tests see the messages whichever Collector instance receives them; tests
         * share it unless they clear it.
         */
        public static final BlockingQueue<MsgFMessage> RECEIVED = new LinkedBlockingQueue<MsgFMessage>();

        @Override
        public void process(MsgFMessage message) {
            RECEIVED.add(message);
        }
    }
}
