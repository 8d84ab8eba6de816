/*
 * Plain producer operations: send reports its outcome through a CompletionListener, replySend
 * sends a reply message, and sendOrderMsg sends with a caller-supplied key.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.rmi.RemoteException;

public interface IMsgForNormalProducer {

    void send(MsgFMessage msg, CompletionListener listener) throws Exception;

    void replySend(MsgFMessage msg) throws MsgFrameClientException, RemoteException;

    void sendOrderMsg(MsgFMessage msg, String mykey) throws MsgFrameClientException, RemoteException;

}
