package com.ai.aif.msgframe.common.io.transport;

import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdkSerialize implements MsgSerialize {

    private static final Logger log = LoggerFactory.getLogger(JdkSerialize.class);

    @Override
    public byte[] serialize(MsgFMessage obj) {
        byte[] result = null;
        ByteArrayOutputStream saos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(saos);
            oos.writeObject(obj);
            oos.flush();
            result = saos.toByteArray();
        } catch (Exception e) {
            log.error("序列化消息异常", e);
        } finally {
            try {
                if (null != oos) {
                    oos.close();
                }
                if (null != saos) {
                    saos.close();
                }
            } catch (IOException e) {
                log.error("流关闭异常", e);
            }
        }
        return result;
    }

    @Override
    public MsgFMessage deSerialize(byte[] bytes) {
        MsgFMessage messages = null;
        ByteArrayInputStream sais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(sais);
            messages = (MsgFMessage) ois.readObject();
        } catch (Exception e) {
            log.error("反序列化消息异常", e);
        } finally {
            try {
                if (null != ois) {
                    ois.close();
                }
                if (null != sais) {
                    sais.close();
                }
            } catch (IOException e) {
                log.error("流关闭异常", e);
            }
        }
        return messages;
    }
}
