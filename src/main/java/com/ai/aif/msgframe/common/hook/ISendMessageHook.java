package com.ai.aif.msgframe.common.hook;

/**
 * 
 * 发送消息的过滤器，在发送消息前后可以做一些处理
 */
public interface ISendMessageHook {

    /**
     * 发送消息前调用.
     * 
     * @param context 发送消息的上下文内容。
     */
    void sendMessageBefore(SendMsgContext context);

    /**
     * 发送消息后调用
     * 
     * @param context 发送消息的上下文内容。
     */
    void sendMessageAfter(SendMsgContext context);
}
