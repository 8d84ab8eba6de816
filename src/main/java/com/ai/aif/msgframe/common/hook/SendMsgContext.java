/*
 * Mutable holder that carries the details of one send to the ISendMessageHook callbacks. It holds
 * the message, routing data such as queue, broker address and cluster, who sent it, and the
 * outcome in sendSucess, costTime and exception. Every field is a plain get/set pair with no
 * checks, so each stays at its Java default until a setter runs.
 */
package com.ai.aif.msgframe.common.hook;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;

import java.util.Map;

public class SendMsgContext {

    private MsgFMessage msg;

    private String queue;

    private String brokerAddr;

    private String producerId;

    private String clusterName;
    
    private String ip;

    /**
     * Zero until a setter records the cost.
     */
    private long costTime;

    /**
     * Defaults to false, so a hook sees a failed-looking send unless the sender sets it to true.
     */
    private boolean sendSucess;

    /**
     * setProps stores the caller's map reference, so later changes to that map show through
     * getProps.
     */
    private Map<String, String> props;

    private IMsgForNormalProducer producer;

    /**
     * Null unless set. It sits beside producer so a context can name either a plain or a
     * transactional producer.
     */
    private IMsgForTxProducerInner txProducer;

    /**
     * Null when no failure was recorded.
     */
    private Exception exception;

    /**
     * Starts as SYNC, so a context whose sender never calls setSendMode reports a synchronous
     * send.
     */
    private SendMode sendMode = SendMode.SYNC;

    public MsgFMessage getMsg() {
        return msg;
    }

    public void setMsg(MsgFMessage msg) {
        this.msg = msg;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getBrokerAddr() {
        return brokerAddr;
    }

    public void setBrokerAddr(String brokerAddr) {
        this.brokerAddr = brokerAddr;
    }

    public Map<String, String> getProps() {
        return props;
    }

    public void setProps(Map<String, String> props) {
        this.props = props;
    }

    public IMsgForNormalProducer getProducer() {
        return producer;
    }

    public void setProducer(IMsgForNormalProducer producer) {
        this.producer = producer;
    }

    public SendMode getSendMode() {
        return sendMode;
    }

    public void setSendMode(SendMode sendMode) {
        this.sendMode = sendMode;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean isSendSucess() {
        return sendSucess;
    }

    public void setSendSucess(boolean sendSucess) {
        this.sendSucess = sendSucess;
    }

    public String getProducerId() {
        return producerId;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public IMsgForTxProducerInner getTxProducer() {
        return txProducer;
    }

    public void setTxProducer(IMsgForTxProducerInner txProducer) {
        this.txProducer = txProducer;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

}
