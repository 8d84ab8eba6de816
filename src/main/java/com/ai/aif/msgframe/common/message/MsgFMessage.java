/*
 * Base message type: routing and state values are plain fields, while broker-facing extension
 * properties all live as strings in one header map. Most named accessors, such as keys, delay,
 * live time, priority, send mode, reconsume period, filter tag and inject info, only read or write
 * a fixed key in that map, so setHeaderMap swaps all of them at once. Ordered messages are marked
 * by orderMsgId in the form id$seq, which isOrder, isStart and getNextOrderMsgId parse. Subclasses
 * add the body, such as a map, a serializable object or a wrapped message.
 */
package com.ai.aif.msgframe.common.message;

import com.alibaba.fastjson.annotation.JSONField;
import com.ai.aif.msgframe.common.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 消息顶级类
 *
 */
public abstract class MsgFMessage implements Serializable {
	private static final long serialVersionUID = 1652458659520545044L;
	/**
	 * Read by isNeedReturn, which counts only the text true, in any letter case, as set.
	 */
	public static final String HEADER_IS_NEED_RETURN = "msg_isNeedReturn";
    public static final String HEADER_SUBJECT_NAME = "msg_subject_name";
    public static final String HEADER_CLUSTER = "msg_cluster";
    public static final String HEADER_INDEX = "msg_index";
    /**
     * Key used by getFilterTag and setFilterTag; the text stored in the header is region, not tag.
     */
    public static final String HEADER_TAG = "region";
    public static final String HEADER_BROKER_URL = "msg_broker_url";
    /**
     * Written once by the constructor with the generated msgId.
     */
    public static final String HEADER_MESSAGE_ID = "msg_message_id";
    public static final String HEADER_MESSAGE_LOG4X = "msg_log4x_trace";
    /**
     * Key behind setKeys and getKeys.
     */
    public static final String MESSAGE_KEY = "msg_key";

    //mq扩展属性
    
    /**
     * 延迟投递时间
     */
    public static final String MQ_SCHEDULED_DELAY = "MQ_SCHEDULED_DELAY";

    /**
     * 存活有效期
     */
    public static final String MQ_LIVE_TO_TIME = "MQ_LIVE_TO_TIME";

    /**
     * 重复投递间隔时间
     */
    public static final String MQ_RECONSUME_TIME_PERIOD = "MQ_RECONSUME_TIME_PERIOD";

    /**
     * 优先级
     */
    public static final String MQ_PRIORITY = "MQ_PRIORITY";

    /**
     * 发送模式
     */
    public static final String MQ_SEND_MODE = "MQ_SEND_MODE";
    
    // 消息id
    private String msgId = UUID.randomUUID().toString();

    /**
     * Reported by isHalfMessage and toString; defaults to false.
     */
    private boolean iShalfMessage;

    private String msgHost;

    /**
     * Defaults to 0 until setQueueId is called.
     */
    private int queueId;
    
    // 是否是重复消费的消息
    private boolean isReConsumed = false;

    // 顺序消息id，格式为：id$序号，非空即为顺序消息，序号为1表示第一条
    private String orderMsgId;

    // 消息逻辑队列名称
    private String realQueueName;

    private String globalCenter;
    
    // 中心名称
    private String center;

    // 集群名称
    private String cluster;

    private String destination;

    private boolean isOver;
    
    // 跨节点调用追踪上下文
    private String currentTraceContext;

    /**
     * Every new message starts as V2 unless setVersion changes it.
     */
    private String version = "V2";

    //关于message的属性 key，value 。放置要透传到provider端的事物相关等属性
    private Map<String, String> headerMap = new HashMap<String, String>();

    /**
     * Field initializers run first, so msgId already holds a random UUID here. The header keeps
     * this value: a later setMsgId does not update it.
     */
    public MsgFMessage() {
        this.setHeaderAttribute(HEADER_MESSAGE_ID, msgId);
    }

    /**
     * 自定义设置mq属性
     *
     * @param key
     * @param value
     */
    public void setHeaderAttribute(String key, String value) {
        // Replaces any value already under the key; HashMap also accepts a null key or value here.
        this.headerMap.put(key, value);
    }

    /**
     * 获取mq属性
     *
     * @param key
     * @return
     */
    public String getHeaderAttribute(String key) {
        return this.headerMap.get(key);
    }
    
    /**
     * 自定义设置message header属性
     *
     * @param header
     */
    public void setHeaderAttribute(Map<String,String> header) {
        // Merges rather than replaces: keys in the given map overwrite existing ones, including
        // the message id header if it is present, and other keys are kept.
        this.headerMap.putAll(header);
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public boolean isOrder() {
        // True for any non-null orderMsgId, even an empty string, whereas isStart also needs a
        // non-empty value with a sequence part.
        return null != this.orderMsgId;
    }

    public boolean isStart() {
        if (null != orderMsgId && !"".equals(orderMsgId)) {
            // The $ is escaped because split takes a regular expression; for example abc$1 splits
            // into abc and 1.
            String[] orderMsgIds = this.orderMsgId.split("\\$");
            if (orderMsgIds.length > 1) {
                // abc$1 gives true and abc$2 gives false; a value without a $ has one part and
                // falls through to false.
                return "1".equals(orderMsgIds[1]);
            }
        }
        return false;
    }

    /**
     * Excludes this getter from fastjson output, so serializing a message does not compute a next
     * id, which would throw when orderMsgId is null or has no sequence part.
     */
    @JSONField(serialize = false)
    public String getNextOrderMsgId() {
        // Needs orderMsgId non-null with an integer after the $, otherwise split, indexing or
        // Integer.valueOf throws; for example abc$1 yields abc$2.
        String[] strArray = this.orderMsgId.split("\\$");
        return strArray[0] + "$" + (Integer.valueOf(strArray[1]) + 1);
    }

    public boolean isHalfMessage() {
        return iShalfMessage;
    }

    /**
     * 获取过滤标签
     *
     * @return
     */
    public String getFilterTag() {
        // An absent, empty or blank tag falls back to "*", so callers always receive a non-null
        // tag.
        if (StringUtils.isBlank(this.getHeaderMap().get(HEADER_TAG))) {
            return "*";
        }
        return this.getHeaderMap().get(HEADER_TAG);
    }

    /**
     * 设置过滤标签
     *
     * @return
     */
    public String setFilterTag(String filterTag) {
        // Returns the tag previously stored under the region key, or null if none, as Map.put
        // does.
        return this.getHeaderMap().put(HEADER_TAG, filterTag);
    }


    /**
     * 获取过滤标签
     * @deprecated
     * 请使用 getFilterTag();
     * @return
     */
    @Deprecated
    public String getTag() {
    	return getFilterTag();
    }


    /**
     * 设置过滤标签
     * @deprecated
     * 请使用 setFilterTag();
     */
    @Deprecated
    public void setTag(String tag) {
    	setFilterTag(tag);
    }

    /**
     * 设置key
     *
     * @param key
     */
    public void setKeys(String key) {
        this.headerMap.put(MESSAGE_KEY, key);
    }

    /**
     * 获取key值
     *
     * @return
     */
    public String getKeys() {
        return this.headerMap.get(MESSAGE_KEY);
    }

    /**
     * 设置延迟投递时间
     *
     * @param times
     */
    public void setDelay(String times) {
        // Stored exactly as given with no parsing or range check, like the other MQ_ setters
        // below, so any format rules belong to whoever reads the header.
        this.headerMap.put(MQ_SCHEDULED_DELAY, times);
    }

    /**
     * 获取延迟投递时间
     *
     * @return
     */
    public String getDelay() {
        return this.headerMap.get(MQ_SCHEDULED_DELAY);
    }

    /**
     * 设置存活有效期
     *
     * @param times
     */
    public void setLiveTimes(String times) {
        this.headerMap.put(MQ_LIVE_TO_TIME, times);
    }


    /**
     * 获取存活有效期
     *
     * @return
     */
    public String getLiveTimes() {
        return this.headerMap.get(MQ_LIVE_TO_TIME);
    }

    /**
     * 设置优先级
     *
     * @param priority
     */
    public void setPriority(String priority) {
        this.headerMap.put(MQ_PRIORITY, priority);
    }

    /**
     * 获取优先级
     *
     * @return
     */
    public String getPriority() {
        return this.headerMap.get(MQ_PRIORITY);
    }

    /**
     * 设置发送模式
     *
     * @param sendMode
     */
    public void setSendMode(String sendMode) {
        this.headerMap.put(MQ_SEND_MODE, sendMode);
    }

    /**
     * 获取发送模式
     *
     * @return
     */
    public String getSendMode() {
        return this.headerMap.get(MQ_SEND_MODE);
    }

    /**
     * 设定消息多久后进行第一次重发
     * @param reconsumePeriodLevel
     */
    public void setReconsumePeriodLevel(String reconsumePeriodLevel) {
        // Goes into the header under MQ_RECONSUME_TIME_PERIOD, not into a field.
        this.headerMap.put(MQ_RECONSUME_TIME_PERIOD, reconsumePeriodLevel);
    }

    /**
     * 获取设定消息多久后进行第一次重发时间
     * @return
     */
    public String getReconsumePeriodLevel() {
        return this.headerMap.get(MQ_RECONSUME_TIME_PERIOD);
    }

	public boolean isReConsumed() {
		return isReConsumed;
	}

	public void setReConsumed(boolean isReConsumed) {
		this.isReConsumed = isReConsumed;
	}

	public String getMsgHost() {
		return msgHost;
	}

	public void setMsgHost(String msgHost) {
		this.msgHost = msgHost;
	}

	public int getQueueId() {
		return queueId;
	}

	public void setQueueId(int queueId) {
		this.queueId = queueId;
	}


	public String getOrderMsgId() {
		return orderMsgId;
	}

	public void setOrderMsgId(String orderMsgId) {
		this.orderMsgId = orderMsgId;
	}

	public String getRealQueueName() {
		return realQueueName;
	}

	public void setRealQueueName(String realQueueName) {
		this.realQueueName = realQueueName;
	}

	public String getGlobalCenter() {
		return globalCenter;
	}

	public void setGlobalCenter(String globalCenter) {
		this.globalCenter = globalCenter;
	}

	public String getCenter() {
		return center;
	}

	public void setCenter(String center) {
		this.center = center;
	}

	public String getCluster() {
		return cluster;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public boolean isOver() {
		return isOver;
	}

	public void setOver(boolean isOver) {
		this.isOver = isOver;
	}

	public Map<String, String> getHeaderMap() {
		// Returns the live map rather than a copy, so changes made by the caller alter this
		// message's headers.
		return headerMap;
	}

	public void setHeaderMap(Map<String, String> headerMap) {
		// Replacing the map drops every header set so far, including the message id written by the
		// constructor; passing null makes later header reads and writes throw.
		this.headerMap = headerMap;
	}
	
	public boolean isNeedReturn() {
		// An absent header gives null, and equalsIgnoreCase(null) is false, so the default is no
		// return.
		return "true".equalsIgnoreCase(getHeaderAttribute(HEADER_IS_NEED_RETURN));
	}

	public String getCurrentTraceContext() {
		return currentTraceContext;
	}

	public void setCurrentTraceContext(String currentTraceContext) {
		this.currentTraceContext = currentTraceContext;
	}

	public void setInjectInfo(String info){
		// Uses the literal key publicInfo, which has no constant in this class.
		this.headerMap.put("publicInfo", info);
	}

	public String getInjectInfo(){
		return this.headerMap.get("publicInfo");
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * The filter tag is printed through getFilterTag, so it shows "*" when no tag is set, and the
	 * order flags are computed from orderMsgId at print time.
	 */
	public String toString() {
		return "MsgFMessage｛" +
				"msgId=" + msgId +
				",filterTag=" + this.getFilterTag() +
				",orderMsgId=" + orderMsgId +
				"isOrder=" + this.isOrder() +
				",isStart=" + this.isStart() +
				",realQueueName=" + realQueueName +
				",globalCenter=" + globalCenter +
				",center=" + center +
				",cluster=" + cluster +
				",destination=" + destination +
				",msgHost=" + msgHost +
				",queueId=" + queueId +
		        ",isReConsumed=" + isReConsumed +
				",isOver=" + isOver +
				",currentTraceContext=" + currentTraceContext +
                ",iShalfMessage=" + iShalfMessage +
                ",headers=" + headerMap+
				",version=" + version+
				'}';
	}
}
