/*
 * Marks whether a client is a producer (PRODUCET) or a consumer.
 */
package com.ai.aif.msgframe.common.enums;

public enum ClientType {
    PRODUCET, CONSUMER;
}
