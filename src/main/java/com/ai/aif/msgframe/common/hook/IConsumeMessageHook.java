package com.ai.aif.msgframe.common.hook;

/**
 * 
 * consumer端处理消息的过滤器，在消费消息前后可以做一些处理
 */
public interface IConsumeMessageHook {

    /**
     * 处理消息前
     * 
     * @param context 消费消息的上下文内容。
     */
    void consumeMessageBefore(ConsumeMsgContext context) throws Exception;

    /**
     * 处理消息后
     * 
     * @param context 消费消息的上下文内容。
     */
    void consumeMessageAfter(ConsumeMsgContext context) throws Exception;

}
