/*
 * Both send callbacks ignore their context and return immediately, so sending goes on unchanged.
 */
package com.ai.aif.msgframe.common.hook;

/**
 * 
 * 消息过滤器的空实现
 */
public class SendMessageHookImpl implements ISendMessageHook {

    @Override
    public void sendMessageBefore(SendMsgContext msg) {

    }

    @Override
    public void sendMessageAfter(SendMsgContext msg) {

    }

}
