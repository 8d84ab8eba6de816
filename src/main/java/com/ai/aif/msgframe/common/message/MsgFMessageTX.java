/*
 * Wraps another message together with a subject and an order id, plus a real queue name and a
 * queue-versus-topic flag set afterwards through setters. Being a MsgFMessage itself, the wrapper
 * gets its own random id and header map, separate from those of the wrapped message.
 */
package com.ai.aif.msgframe.common.message;

public class MsgFMessageTX extends MsgFMessage {
	private static final long serialVersionUID = -6948177365554441425L;

	public MsgFMessageTX(MsgFMessage message, String subject, String orderId) {
        this.message = message;
        this.subject = subject;
        this.orderId = orderId;
    }

    public MsgFMessage getMessage() {
        return message;
    }
    
    private MsgFMessage message;
    
    private String subject;

    private String orderId;
    
    private String realQueue;
    
    // 是否为队列模式，若为false则代表主题订阅模式，TOPIC-SUB
    private boolean queueType;

    public String getSubject() {
        return subject;
    }

    public String getOrderId() {
        return orderId;
    }

	public String getRealQueue() {
		return realQueue;
	}

	public void setRealQueue(String realQueue) {
		this.realQueue = realQueue;
	}

	public boolean isQueueType() {
		return queueType;
	}

	public void setQueueType(boolean queueType) {
		this.queueType = queueType;
	}

	/**
	 * Prints the wrapped message first and this wrapper's base fields last, so two different msgId
	 * values appear in the output.
	 */
	public String toString() {
        return "MsgFMessageTX｛" +
                "message=" + message +
                ",subject=" + subject +
                ",orderId=" + orderId +
                ",realQueue=" + realQueue +
                ",queueType=" + queueType +
                ',' + super.toString() +
                '}';
    }
}
