/*
 * JSON transport built on fastjson. The message's fields are written after a type key that names
 * its concrete class, and text is converted with the platform default charset in both directions.
 */
package com.ai.aif.msgframe.common.io.transport;

import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JsonSerialize implements MsgSerialize {

    @Override
    public byte[] serialize(MsgFMessage obj) {
        // 最外层先写入消息的类名，反序列化时据此还原文本、Map或对象消息
        JSONObject json = new JSONObject(true);
        // The ordered JSONObject keeps this key ahead of the fields added next.
        json.put(JSON.DEFAULT_TYPE_KEY, obj.getClass().getName());
        json.putAll((JSONObject) JSON.toJSON(obj));
        return json.toJSONString().getBytes();
    }

    @Override
    public MsgFMessage deSerialize(byte[] bytes) {
        return JSON.parseObject(new String(bytes), MsgFMessage.class);
    }

}
