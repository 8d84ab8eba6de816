/*
 * Carries any Serializable object as the message body, together with a free-form classType string;
 * both are plain properties layered over the base id and header handling.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;

/**
 * 解决javabean的传递问题，但要求javabean必须实现Serialzable接口
 */
public class MsgFObjectMessage extends MsgFMessage {
	private static final long serialVersionUID = -7510511710598990262L;

	public MsgFObjectMessage() {

    }
    
    public MsgFObjectMessage(Serializable msg) {
        this.msg = msg;
    }

    private Serializable msg;
    
    /**
     * Not derived from msg; it stays null unless setClassType is called.
     */
    private String classType;

	public Serializable getMsg() {
        return msg;
    }

    public void setMsg(Serializable msg) {
        this.msg = msg;
    }

	public String getClassType() {
		return classType;
	}

	public void setClassType(String classType) {
		this.classType = classType;
	}

	public String toString() {
        return "MsgFObjectMessage｛" +
                "msg=" + msg +
                "," + "classType=" + classType +
                "," + super.toString() +
                '}';
    }
}
