/*
 * Mutable bean that carries one consumed message and its outcome to consumer hooks: cluster,
 * consumer group, consumer id, queue, elapsed time and success flag. Until a setter runs, each
 * field holds Java's default value: null for references, zero for cost time and false for success.
 */
package com.ai.aif.msgframe.common.hook;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 消费消息的上下文，交给消费端的钩子
 */
public class ConsumeMsgContext {

    /**
     * The message whose consumption is being reported; it stays null until setMessage is called.
     */
    private MsgFMessage message;

    private String clusterName;

    private String consumerGroup;

    private String consumerId;

    private String queue;

    /**
     * Elapsed time as set by the caller; it stays 0 if the caller never sets it.
     */
    private long costTime;

    /**
     * Stays false unless setSuccess(true) is called, so a hook sees a failure by default.
     */
    private boolean success;

    public MsgFMessage getMessage() {
        return message;
    }

    public void setMessage(MsgFMessage message) {
        this.message = message;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
