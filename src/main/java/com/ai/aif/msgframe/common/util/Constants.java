/*
 * Shared string constants for message type codes, configuration source names, a RocketMQ config
 * resource path and a set of ES_ keys.
 */
package com.ai.aif.msgframe.common.util;

public final class Constants {
    public final static String MQ_MESSAGETYPE_TEXT = "1";
    public final static String MQ_MESSAGETYPE_OBJECT = "2";
    public final static String MQ_MESSAGETYPE_BYTE = "3";
    public final static String MQ_MESSAGETYPE_MAP = "4";

    public final static String ROCKETMQ_CONFIG_FILE = "com/ai/aif/msgframe/common/util/rocketmqConfig.xml";
    public final static String CONFIG_LOCAL = "local";
    public final static String CONFIG_AMBER = "amber";
    public final static String CONFIG_REMOTE = "remote";
    public final static String REMOTE_HTTP_ADDR_REQUEST_SUCCESS = "200";
    /**
     * MessageCovertUtil uses this as both the name and the value of the RocketMQ user property
     * that marks a JSON-encoded object message.
     */
    public final static String OBJECT_MESSAGE = "object";

    public static final String ES_PHONE = "phone";

    public static final String ES_OPERATOR = "operator";

    public static final String ES_USERINFO = "userinfo";

    public static final String ES_COMMON = "common";

    public static final String ES_OTHERS = "others";

}
