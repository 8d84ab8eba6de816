/*
 * Contract for handling a failed consumption: it receives the message, center name, topic and
 * causing exception, and may itself throw.
 */
package com.ai.aif.msgframe.common.ex.exception;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 消费异常处理接口，实现类在配置的 persistence 段中指定
 */
public interface IExceptionPersitence {

    void processException(MsgFMessage message, String centerName, String topic, Exception ex) throws Exception;
}
