package com.ai.aif.msgframe.common.io.transport;

import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;

public class KryoSerialize implements MsgSerialize {

    @Override
    public byte[] serialize(MsgFMessage obj) {
        return null;
    }

    @Override
    public MsgFMessage deSerialize(byte[] bytes) {
        return null;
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
