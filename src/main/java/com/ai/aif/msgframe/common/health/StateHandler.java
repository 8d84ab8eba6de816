/*
 * Chain of handlers for connection-state events. handleRequest runs this handler's disconnect or
 * reconnect hook and then forwards the same state to the successor, so every handler down the
 * chain sees the event in order.
 */
package com.ai.aif.msgframe.common.health;

import com.ai.aif.msgframe.common.model.IMsgframeModel;

public abstract class StateHandler implements IMsgframeModel {
    public final static int DISCONNECTION = -1;
    public final static int RECONNECT = 0;
    private StateHandler successor;

    /**
     * Only -1 counts as a disconnect; 0 and any other value take the reconnect path. The successor
     * receives this handler as its model, not the original argument. The chain must end in null,
     * since a loop would recurse forever.
     */
    public final void handleRequest(int state, IMsgframeModel msgframeModel) {
        if (state == DISCONNECTION) {
            handleDisconnection(msgframeModel);
        } else {
            handleReconnect(msgframeModel);
        }
        if (getSuccessor() != null) {
            getSuccessor().handleRequest(state, this);
        }
    }

    /**
     * 处理断开事件
     *
     * @param msgframeModel
     */
    protected abstract void handleDisconnection(IMsgframeModel msgframeModel);

    /**
     * 处理连接后事件
     *
     * @param msgframeModel
     */
    protected abstract void handleReconnect(IMsgframeModel msgframeModel);

    public StateHandler getSuccessor() {
        return successor;
    }

    public void setSuccessor(StateHandler successor) {
        this.successor = successor;
    }
}
