package com.ai.aif.msgframe.common.io.transport;

import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.alibaba.fastjson.JSON;

public class JsonSerialize implements MsgSerialize {

    @Override
    public byte[] serialize(MsgFMessage obj) {
        return JSON.toJSONString(obj).getBytes();
    }

    @Override
    public MsgFMessage deSerialize(byte[] bytes) {
        return JSON.parseObject(new String(bytes), MsgFObjectMessage.class);
    }

}
