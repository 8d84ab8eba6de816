/*
 * Converts framework messages to and from the native form of Kafka, ActiveMQ, RocketMQ and
 * RabbitMQ. Kafka and RabbitMQ carry the whole message as bytes from a new JdkSerialize per call.
 * ActiveMQ sends an object message and, on receipt, accepts either that or JSON text. RocketMQ
 * encodes MsgFObjectMessage as UTF-8 JSON flagged by a user property, and everything else as
 * serialized bytes. On the JSON paths the body is decoded in a second pass into the class named in
 * classType, which trustedClass must accept first.
 */
package com.ai.aif.msgframe.common.util;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.util.JMSExceptionSupport;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageCovertUtil {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MessageCovertUtil.class);
	
	private MessageCovertUtil() {
		
	}
	
	/**
	 * Passes a null key, which the overload below replaces with the message id.
	 */
	public static ProducerRecord<String, byte[]> transKafkaMessage(String topic,
			MsgFMessage message) throws MsgFrameClientException {
		return transKafkaMessage(topic, message, null);
	}

	public static ProducerRecord<String, byte[]> transKafkaMessage(String topic,
			MsgFMessage message, String key) throws MsgFrameClientException {
		MsgSerialize serialize = createMsgSerialize();
		// A null or blank key falls back to the message id, so each record carries a key.
		if (StringUtils.isBlank(key)) {
			key = message.getMsgId();
		}
		byte[] bytes = serialize.serialize(message);
		if (bytes == null)
			throw new MsgFrameClientException("序列化对象异常,消息对象：" + message);
		return new ProducerRecord<String, byte[]>(topic, key,
				bytes);
	}

	/**
	 * Returns whatever the serializer yields, with no null check, unlike the sending side.
	 */
	public static MsgFMessage transKafkaMessage(byte[] message) {
		MsgSerialize serialize = createMsgSerialize();
		return serialize.deSerialize(message);
	}

	public static MsgFMessage transActiveMQMessage(Message message)
			throws JMSException {
		MsgFMessage msgFMessage = null;
		// Text messages hold JSON: the envelope is parsed first, then its msg field is turned back
		// into a string and parsed again into the class named by classType.
		if (message instanceof ActiveMQTextMessage) {
			MsgFObjectMessage object = null;
			try {
				object = JSON.parseObject(
						((ActiveMQTextMessage) message).getText(),
						MsgFObjectMessage.class);
				if (null != object.getMsg()) {
					object.setMsg((Serializable) JSON.parseObject(
							object.getMsg().toString(),
							trustedClass(object.getClassType())));
				}
				// The JMS redelivery flag is copied to reConsumed so consumers can tell a repeated
				// delivery.
				object.setReConsumed((((ActiveMQTextMessage) message).getJMSRedelivered()));
			} catch (Exception e) {
				// A ClassNotFoundException can only come from trustedClass, after the envelope was
				// parsed, so object is set when it is logged; every failure is rethrown as a
				// JMSException.
				if (e instanceof ClassNotFoundException){
					LOGGER.error("无法初始化消息体的javaBean对象,请检查当前javaBean的路径是否正确,classPath={}",object.getClassType());
				}
				throw JMSExceptionSupport.create(e);
			}
			msgFMessage = object;
		} else {
			// Any other message must be an ObjectMessage holding a MsgFMessage, or the cast
			// throws.
			msgFMessage = (MsgFMessage) ((ObjectMessage) message).getObject();
		}
		return msgFMessage;
	}

	/**
	 * Always sends an ActiveMQObjectMessage; header map entries become JMS properties and the
	 * message id is written under both HEADER_MESSAGE_ID and id.
	 */
	public static Message transActiveMQMessage(MsgFMessage message)
			throws JMSException, MsgFrameClientException {
		ActiveMQObjectMessage jmsmessage = new ActiveMQObjectMessage();
		jmsmessage.setObject(message);
        jmsmessage.setProperties(message.getHeaderMap());
		jmsmessage.setStringProperty(MsgFMessage.HEADER_MESSAGE_ID, message.getMsgId());
		//自定义参数
        jmsmessage.setStringProperty("id", message.getMsgId());
		// Delay is given in seconds and scaled to the milliseconds of AMQ_SCHEDULED_DELAY, so "5"
		// becomes 5000; delay, priority and liveTimes must be numeric strings or parsing throws
		// NumberFormatException.
		if (StringUtils.isNotBlank(message.getDelay())) {
			jmsmessage.setLongProperty("AMQ_SCHEDULED_DELAY",
					Long.parseLong(message.getDelay()) * 1000);
		}
		if (StringUtils.isNotBlank(message.getPriority())) {
			jmsmessage.setJMSPriority(Integer.parseInt(message.getPriority()));
		}
		// liveTimes goes to JMSExpiration unchanged, with no unit conversion.
		if (StringUtils.isNotBlank(message.getLiveTimes())) {
			jmsmessage
					.setJMSExpiration(Long.parseLong(message.getLiveTimes()));
		}
		return jmsmessage;
	}
	
	/**
	 * Alternative ActiveMQ encoding: object messages go as JSON text with classType taken from the
	 * body's runtime class, so the body must not be null here. Other messages go as a bytes
	 * message carrying only the message id property, without the header map.
	 */
	public static Message transActiveMQMessageBak(MsgFMessage message)
			throws JMSException, MsgFrameClientException {
		Message msg = null;
		if (message instanceof MsgFObjectMessage) {
			ActiveMQTextMessage jmsmessage = new ActiveMQTextMessage();
			((MsgFObjectMessage)message).setClassType(((MsgFObjectMessage)message).getMsg().getClass().getName());
			//自定义参数
			jmsmessage.setProperties(message.getHeaderMap());
			jmsmessage.setStringProperty(MsgFMessage.HEADER_MESSAGE_ID, message.getMsgId());
			jmsmessage.setStringProperty("id", message.getMsgId());
			String msgTemp = JSON.toJSONString(message);
			jmsmessage.setText(msgTemp);
			if (StringUtils.isNotBlank(message.getDelay())) {
				jmsmessage.setLongProperty("AMQ_SCHEDULED_DELAY",
						Long.parseLong(message.getDelay()) * 1000);
			}
			if (StringUtils.isNotBlank(message.getPriority())) {
				jmsmessage.setJMSPriority(Integer.parseInt(message.getPriority()));
			}
			if (StringUtils.isNotBlank(message.getLiveTimes())) {
				jmsmessage
						.setJMSExpiration(Long.parseLong(message.getLiveTimes()));
			}
			msg = jmsmessage;
		} else {
			ActiveMQBytesMessage jmsmessage = new ActiveMQBytesMessage();
			MsgSerialize serialize = createMsgSerialize();
			jmsmessage.writeBytes(serialize.serialize(message));
			jmsmessage.setStringProperty(MsgFMessage.HEADER_MESSAGE_ID, message.getMsgId());
			if (StringUtils.isNotBlank(message.getDelay())) {
				jmsmessage.setLongProperty("AMQ_SCHEDULED_DELAY",
						Long.parseLong(message.getDelay()) * 1000);
			}
			if (StringUtils.isNotBlank(message.getPriority())) {
				jmsmessage.setJMSPriority(Integer.parseInt(message.getPriority()));
			}
			if (StringUtils.isNotBlank(message.getLiveTimes())) {
				jmsmessage
						.setJMSExpiration(Long.parseLong(message.getLiveTimes()));
			}
			msg = jmsmessage;
		}
		return msg;
	}
	
	public static org.apache.rocketmq.common.message.Message transRocketMQMessage(DestinationInfo bo, MsgFMessage message)
			throws MsgFrameClientException {
		org.apache.rocketmq.common.message.Message msg = new org.apache.rocketmq.common.message.Message();
		byte[] bytes = null;
		// classType is recorded before encoding so the receiver can rebuild the body, and the
		// marker property tells the receiver to take the JSON path.
		if (message instanceof MsgFObjectMessage) {
			// an empty reply carries no body object
			Serializable body = ((MsgFObjectMessage)message).getMsg();
			((MsgFObjectMessage)message).setClassType(body == null ? null : body.getClass().getName());
			msg.putUserProperty(Constants.OBJECT_MESSAGE, Constants.OBJECT_MESSAGE);
			try {
				// UTF-8 is a standard charset that every JVM supports, so the ignored exception
				// does not arise in practice.
				bytes = JSON.toJSONString(message).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
		}else{
			MsgSerialize serialize = createMsgSerialize();
			bytes = serialize.serialize(message);
		}
		if (bytes == null)
		throw new MsgFrameClientException("序列化对象异常,消息对象：" + message);
		
		msg.setBody(bytes);
		msg.setTopic(bo.getSubjectName());
		if(null != message.getKeys())
			msg.setKeys(message.getKeys()); 
    	if (message.getFilterTag() != null && message.getFilterTag().length() > 0) {
			msg.setTags( message.getFilterTag());
		}
    	// Unlike the ActiveMQ path, delay here is a RocketMQ delay level number, not seconds.
    	if (StringUtils.isNotBlank(message.getDelay())) {
			msg.setDelayTimeLevel(Integer.parseInt(message.getDelay()));
		}
		return msg;
	}
	
	public static MsgFMessage transRocketMQMessage(MessageExt message)
			throws MsgFrameClientException {
		byte[] msgArray = message.getBody();
		MsgFMessage msg =null;
		// Only messages carrying the marker property with the value object take the JSON path; the
		// rest are deserialized with JdkSerialize.
		if(message.getProperty(Constants.OBJECT_MESSAGE)!=null&&message.getProperty(Constants.OBJECT_MESSAGE).equals(Constants.OBJECT_MESSAGE)){
			MsgFObjectMessage msgObject = null;
			try {
				String msgJson = new String(msgArray, "UTF-8");
				msgObject = JSON.parseObject(msgJson,MsgFObjectMessage.class);
				// an empty reply carries no body object
				if (null != msgObject.getMsg()) {
					msgObject.setMsg((Serializable) JSON.parseObject(
							msgObject.getMsg().toString(),
							trustedClass(msgObject.getClassType())));
				}
			} catch (Exception e) {
				// As on the ActiveMQ side, a ClassNotFoundException comes only from trustedClass,
				// after msgObject was set.
				if(e instanceof ClassNotFoundException){
					LOGGER.error("无法初始化消息体的javaBean对象,请检查当前javaBean的路径是否正确,classPath={}",msgObject.getClassType());
				}
				throw new MsgFrameClientException("反序列化对象异常,消息对象：" + message, e);
			}
			msg = msgObject;
		}else{
			MsgSerialize serialize = createMsgSerialize();
			msg = serialize.deSerialize(message.getBody());
		}
		// A null result from either path is treated as a decoding failure.
		if (msg == null)
			throw new MsgFrameClientException("反序列化对象异常,消息对象：" + message);
		// Queue id and producing host are copied from the RocketMQ envelope onto the decoded
		// message.
		msg.setQueueId(message.getQueueId());
		msg.setMsgHost(message.getBornHost().toString());
		return msg;
	}
	
	/**
	 * RabbitMQ bodies are the plain serialized message; a null result becomes an exception.
	 */
	public static byte[] transRabbitMQMessage(MsgFMessage message)
			throws MsgFrameClientException {
		MsgSerialize serialize = createMsgSerialize();
		byte[] bytes = serialize.serialize(message);
		if (bytes == null)
			throw new MsgFrameClientException("序列化对象异常,消息对象：" + message);
		return bytes;
	}

	public static MsgFMessage transRabbitMQMessage(byte[] message) {
		MsgSerialize serialize = createMsgSerialize();
		return serialize.deSerialize(message);
	}
	
	/**
	 * 消息体的类只从可信包中加载，且加载时不做初始化
	 */
	private static Class<?> trustedClass(String className) throws ClassNotFoundException {
		// A rejected name is reported as ClassNotFoundException, so callers log it the same way as
		// a missing class.
		if (!JdkSerialize.isTrusted(className)) {
			throw new ClassNotFoundException(className + "不在可信包中");
		}
		return Class.forName(className, false, MessageCovertUtil.class.getClassLoader());
	}

	/**
	 * Returns a fresh serializer on every call, so no instance is shared between threads.
	 */
	public static MsgSerialize createMsgSerialize(){
		return new JdkSerialize();
	}
}
