/*
 * Kryo transport. Each call builds a fresh Kryo and writes the message together with its class
 * name, so the reader can restore the concrete subtype; reading goes back the same way. main runs
 * a round trip with a text message.
 */
package com.ai.aif.msgframe.common.io.transport;

import org.objenesis.strategy.StdInstantiatorStrategy;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;
import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;

public class KryoSerialize implements MsgSerialize {

    /**
     * Kryo is not thread-safe, so each call uses its own instance. Classes need not be registered,
     * and those without a no-arg constructor are created without one.
     */
    private static Kryo newKryo() {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    }

    @Override
    public byte[] serialize(MsgFMessage obj) {
        // Starts with a 256-byte buffer, and a maximum of -1 lets it grow without limit, so large
        // messages are not cut off.
        Output output = new Output(256, -1);
        newKryo().writeClassAndObject(output, obj);
        return output.toBytes();
    }

    @Override
    public MsgFMessage deSerialize(byte[] bytes) {
        // With registration off, the class is identified by its name from the stream, and the
        // result is then cast to MsgFMessage.
        return (MsgFMessage) newKryo().readClassAndObject(new Input(bytes));
    }

    public static void main(String[] args) {
        KryoSerialize ks = new KryoSerialize();
        MsgFMessage message = new MsgFTextMessage();
        message.setMsgId("sdf");
        message.setHeaderAttribute("yp", "test ");
        byte[] bs = ks.serialize(message);
        final MsgFMessage returnobj = ks.deSerialize(bs);
        System.out.println(returnobj);
    }
}
