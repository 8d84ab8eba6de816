/*
 * Reply type for synchronous sends: the no-arg form carries no payload, and the string form hands
 * the error text to the parent object-message constructor.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 同步消息的返回消息：处理成功时为空，失败时携带错误信息
 */
public class ReceiveMsgFObjectMessage extends MsgFObjectMessage {
    private static final long serialVersionUID = -2304967409851652365L;

    public ReceiveMsgFObjectMessage() {
    }

    public ReceiveMsgFObjectMessage(String errorMessage) {
        super(errorMessage);
    }
}
