/*
 * Single-method callback that receives a created consumer of type T so it can start subscribing.
 */
package com.ai.aif.msgframe.consumer.mq;

/**
 * 订阅回调，资源类创建好消费者后交给它完成订阅
 */
public interface ISubscribeCallBack<T> {

    void startSubscribe(T consumer);
}
