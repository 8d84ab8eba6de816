package com.ai.aif.msgframe.consumer.facade;

/**
 * 消息处理器，消费者收到的每条消息交给它处理
 */
public interface IConsumerProcessor<T> {

    /**
     * 处理一条消息，抛出异常即为处理失败
     *
     * @param message 收到的消息
     */
    void process(T message) throws Exception;
}
