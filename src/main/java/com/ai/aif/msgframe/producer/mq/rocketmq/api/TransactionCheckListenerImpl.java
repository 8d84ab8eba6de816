/*
 * Answers RocketMQ's check-back for a transaction message by logging its id and always replying
 * UNKNOW, so this listener never commits or rolls back the message itself.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事务回查：本地事务状态由调用方提交，这里不替调用方提交，答复未知
 */
public class TransactionCheckListenerImpl implements TransactionCheckListener {
    private static final Logger log = LoggerFactory.getLogger(TransactionCheckListenerImpl.class);

    @Override
    public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
        log.info("事务消息回查：" + msg.getMsgId());
        return LocalTransactionState.UNKNOW;
    }
}
