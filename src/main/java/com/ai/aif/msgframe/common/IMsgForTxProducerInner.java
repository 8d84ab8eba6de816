/*
 * Transactional producer contract. commit and rollback take no arguments, so they act on state the
 * producer holds from earlier send calls, and each returns a boolean. sendMessageInTransaction
 * instead hands one message together with a RocketMQ LocalTransactionExecuter and returns its
 * SendResult. The used flag is read and written through isUsed and setUsed.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;

import java.rmi.RemoteException;

import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;

public interface IMsgForTxProducerInner {
    void send(MsgFMessageTX msg) throws MsgFrameClientException, RemoteException;

    boolean commit() throws MsgFrameClientException, RemoteException;

    boolean rollback() throws MsgFrameClientException, RemoteException;
    
    boolean isUsed();
    
    void setUsed(boolean used);
    
    SendResult sendMessageInTransaction(MsgFMessage msg, LocalTransactionExecuter tranExecuter) throws Exception;
}
