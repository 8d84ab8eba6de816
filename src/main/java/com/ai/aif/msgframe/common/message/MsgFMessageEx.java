package com.ai.aif.msgframe.common.message;

public class MsgFMessageEx extends MsgFMessage {
    public MsgFMessageEx() {

    }

	private static final long serialVersionUID = 8762020931150750170L;

	public MsgFMessageEx(MsgFMessage message) {
        this.message = message;
    }

    public MsgFMessage getMessage() {
        return message;
    }

    private MsgFMessage message;

    /**
     * Returns the wrapped message's id, not the UUID this wrapper generated for itself. With the
     * no-arg constructor there is no wrapped message, and the wrapper's own id is returned.
     */
    public String getMsgId() {
        return null == message ? super.getMsgId() : message.getMsgId();
    }

    public String toString() {
        return "MsgFMapMessage｛" +
                "message=" + super.toString() +
                '}';
    }
}
