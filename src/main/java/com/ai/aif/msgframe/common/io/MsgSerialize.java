/*
 * Converts a MsgFMessage to bytes and back; the JDK, JSON and Kryo formats implement it.
 */
package com.ai.aif.msgframe.common.io;

import com.ai.aif.msgframe.common.message.MsgFMessage;

public interface MsgSerialize {
    byte[] serialize(MsgFMessage obj);

    MsgFMessage deSerialize(byte[] bytes);
}
