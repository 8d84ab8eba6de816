/*
 * Two send modes whose string value equals the constant's name, so getValue() and name() return
 * the same text.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 发送模式，值与消息头 MQ_SEND_MODE 比较
 */
public enum SendMode {
    SYNC("SYNC"), ONEWAY("ONEWAY");

    private final String value;

    SendMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
