/*
 * Bridges ActiveMQ transport events into the framework's state handling. An interruption sends a
 * DISCONNECTION request to the model's broker, and a resumption sends a RECONNECT request, each
 * naming the model itself. Exceptions are only logged, and commands are ignored.
 */
package com.ai.aif.msgframe.consumer.mq.activemq;

import java.io.IOException;

import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ai.aif.msgframe.common.health.StateHandler;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.IMsgframeModel;

/**
 * activemq连接状态监听：连接中断时把模型移出所属broker，恢复后加回
 */
public class MsgTransportListenerImpl implements TransportListener {
    private static final Logger log = LoggerFactory.getLogger(MsgTransportListenerImpl.class);

    private final BaseModelInfo model;

    public MsgTransportListenerImpl(BaseModelInfo model) {
        this.model = model;
    }

    @Override
    public void onCommand(Object command) {
    }

    @Override
    public void onException(IOException error) {
        // Logging only: the broker is told about the connection state only through the
        // interruption and resumption callbacks.
        log.error("activemq连接异常：" + model, error);
    }

    @Override
    public void transportInterupted() {
        log.warn("activemq连接中断：" + model);
        // The cast requires the model to also implement IMsgframeModel, otherwise
        // ClassCastException is thrown on this transport callback.
        model.getBroker().handleRequest(StateHandler.DISCONNECTION, (IMsgframeModel) model);
    }

    @Override
    public void transportResumed() {
        log.info("activemq连接恢复：" + model);
        model.getBroker().handleRequest(StateHandler.RECONNECT, (IMsgframeModel) model);
    }
}
