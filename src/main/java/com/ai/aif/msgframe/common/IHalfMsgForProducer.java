/*
 * Two-step send: send returns a SendResult, and that same SendResult is what commitMessage or
 * rollbackMessage takes to settle the message, each reporting a boolean.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import org.apache.rocketmq.client.producer.SendResult;

public interface IHalfMsgForProducer {
    SendResult send(String tag, MsgFMessage msg) throws MsgFrameClientException;

    boolean commitMessage(final SendResult sendResult);

    boolean rollbackMessage(final SendResult sendResult);
}
