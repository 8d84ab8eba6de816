/*
 * Message subtype whose whole payload is one string, which stays null when the no-arg constructor
 * is used and setText is never called.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 文本消息
 */
public class MsgFTextMessage extends MsgFMessage {
    private static final long serialVersionUID = 3162418425342856061L;

    private String text;

    public MsgFTextMessage() {
    }

    public MsgFTextMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Prints the text first and then the parent's fields, so a null text shows as "text=null".
     */
    public String toString() {
        return "MsgFTextMessage｛" +
                "text=" + text +
                "," + super.toString() +
                '}';
    }
}
