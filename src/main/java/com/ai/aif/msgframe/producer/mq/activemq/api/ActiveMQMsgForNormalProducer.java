/*
 * Sends framework messages to ActiveMQ as persistent JMS messages through a producer created on
 * first use for the model's queue or topic, and sends replies through a second producer whose
 * destination name adds "_reply". Each normal or ordered send rejects the oneway mode and takes
 * live time and priority from the message, falling back to the instance defaults. When send hooks
 * are registered, it runs the before and after hooks around the JMS send. Failures go to the hooks
 * and, for send, to the completion listener, and are then rethrown as MsgFrameClientException or
 * RemoteException.
 */
package com.ai.aif.msgframe.producer.mq.activemq.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;

import java.rmi.RemoteException;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class ActiveMQMsgForNormalProducer //
		extends BaseProducer<ActiveMQProducerModel>// mq生产者模型
		implements IMsgForNormalProducer // 普通消息接口
{
	// activemq 生产者
	private MessageProducer producer;
	/**
	 * Created on the first replySend; its destination is the model's real queue name plus
	 * "_reply", of the same queue or topic kind as the main destination.
	 */
	private MessageProducer replyProducer;
	/**
	 * Time to live in seconds, multiplied by 1000 at send time. Zero means the message never
	 * expires in JMS. A message that carries a live time uses its own for that send only.
	 */
	private long defaultLiveTime = Message.DEFAULT_TIME_TO_LIVE;// 消息生存时间
	/**
	 * Used when a message carries no priority of its own; JMS priorities run from 0 to 9.
	 */
	private int defaultPriority = Message.DEFAULT_PRIORITY; // 消息优先级

	/**
	 * No session or producer is opened here; the model is only read when the first send builds a
	 * producer.
	 */
	public ActiveMQMsgForNormalProducer(ActiveMQProducerModel model) {
		super(model);
	}

	/**
	 * 发送普通消息
	 */
	@Override
	public void send(MsgFMessage message, CompletionListener completionListener)
			throws MsgFrameClientException, RemoteException {
		// Stays null unless a hook is registered, and the catch blocks use that null check to
		// decide whether to report the failure to the after hook; startTime stays 0 in the same
		// case.
		SendMsgContext context = null;
		long startTime = 0L;
		try {
			// activemq 不支持此种发送方式
			if (StringUtils.isNotBlank(message.getSendMode())
					&& SendMode.ONEWAY.getValue().equals(
							message.getSendMode())) {
				// Thrown inside the try, so the first catch handles it while context is still
				// null: only the listener hears of it, and a new MsgFrameClientException with the
				// same text reaches the caller.
				throw new MsgFrameClientException(
						"send exception:Oneway delivery mode for activemq does not support temporarily");
			}
			// 每条消息只用自己的生存时间和优先级，未指定时用默认值
			long liveTime = this.defaultLiveTime;
			int priority = this.defaultPriority;
			if (StringUtils.isNotBlank(message.getLiveTimes())) {
				// Text that is not a number throws NumberFormatException, which the generic catch
				// turns into a RemoteException; "30" gives 30 * 1000 = 30000 ms passed to the JMS
				// send.
				liveTime = Long.parseLong(message.getLiveTimes());
			}
			if (StringUtils.isNotBlank(message.getPriority())) {
				priority = Integer.parseInt(message.getPriority());
			}
			if (hasSendMessageHook()) {
				context = new SendMsgContext();
				context.setBrokerAddr(getUrl());
				context.setMsg(message);
				context.setProducer(this);
				context.setClusterName(getClusterName());
				context.setQueue(getRealQueue());
				executeSendMessageHookBefore(context);
				// Taken after the before hook, so the recorded cost covers only conversion and the
				// JMS send.
				startTime = System.currentTimeMillis();
			}
			// 默认持久化 ,优先级 为4
			getProducer().send(
					MessageCovertUtil.transActiveMQMessage(message),
					DeliveryMode.PERSISTENT, priority,
					(liveTime * 1000));
			// /钩子的增强处理
			if (hasSendMessageHook()) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(true);
				executeSendMessageHookAfter(context);
			}
			// 发送后回调
			if (null != completionListener) {
				// Runs after the after hook; if onCompletion throws, the catch blocks also call
				// onException for the same message and the caller gets an exception.
				completionListener.onCompletion(message);
			}
		} catch (MsgFrameClientException mfEx) {
			if (null != context) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(false);
				context.setException(mfEx);
				executeSendMessageHookAfter(context);
			}
			if (null != completionListener) {
				completionListener.onException(message, mfEx);
			}
			// Keeps the original text and adds it as the cause.
			throw new MsgFrameClientException(mfEx.getMessage(), mfEx);
		} catch (Exception e) {
			if (null != context) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(false);
				context.setException(e);
				executeSendMessageHookAfter(context);
			}
			if (null != completionListener) {
				completionListener.onException(message, e);
			}
			// Covers RemoteException from producer creation, JMSException from conversion or send,
			// and parse errors; the text includes this producer's toString.
			throw new RemoteException("activemq网络错误" + this, e);
		}
	}

	/**
	 * Sends with the JMS producer's own default delivery mode, priority and time to live, with no
	 * hooks and no listener; a JMSException becomes a MsgFrameClientException.
	 */
	@Override
	public void replySend(MsgFMessage message) throws MsgFrameClientException,
			RemoteException {
		try {
			getReplyProducer().send(
					MessageCovertUtil.transActiveMQMessage(message));
		} catch (RemoteException e) {
			throw new RemoteException("activemq网络错误" + this, e);
		} catch (JMSException e) {
			throw new MsgFrameClientException("消息发送异常");
		}
	}


	/**
	 * 获取消息生产者
	 */
	private MessageProducer getProducer() throws RemoteException{
		// The session is non-transacted (false), so each send is delivered at once; if creation
		// fails the field stays null and the next call tries again.
		if (producer == null) {
			try {
				// 创建会话
				Session session = ActiveMQResources.getInstance()
						.createSession(getModelInfo().getSubject(),
								getModelInfo().getClusterName(),
								getModelInfo().getUrl(),
								getModelInfo().getBroker(), false);
				Destination dest = getModelInfo().getDestinationInfo()
						.isQueueType() ? session.createQueue(getRealQueue())
						: session.createTopic(getRealQueue());
				producer = session.createProducer(dest);
			} catch (Exception e) {
				throw new RemoteException("activemq网络错误" + getModelInfo(), e);
			}
		}
		return producer;
	}

	private MessageProducer getReplyProducer() throws RemoteException {
		if (replyProducer == null) {
			try {
				// 创建会话
				Session session = ActiveMQResources.getInstance()
						.createSession(getModelInfo().getSubject(),
								getModelInfo().getClusterName(),
								getModelInfo().getUrl(),
								getModelInfo().getBroker(), false);
				// A queue model named "orders" replies to the queue "orders_reply"; a topic model
				// replies to the topic of that name.
				Destination dest = getModelInfo().getDestinationInfo()
						.isQueueType() ? session.createQueue(getModelInfo()
						.getRealQueue() + "_reply") : session
						.createTopic(getModelInfo().getRealQueue() + "_reply");
				replyProducer = session.createProducer(dest);
			} catch (Exception e) {
				throw new RemoteException("activemq网络错误" + getModelInfo(), e);
			}
		}
		return replyProducer;
	}
	

	/**
	 * Follows send step by step but has no completion listener, and its single catch turns every
	 * failure, including the oneway rejection, into a RemoteException.
	 */
	@Override
	public void sendOrderMsg(MsgFMessage message, String shardingkey) throws MsgFrameClientException, RemoteException{
		SendMsgContext context = null;
		long startTime = 0L;
		try {
			//activemq 不支持此种发送方式
			if (StringUtils.isNotBlank(message.getSendMode())&&SendMode.ONEWAY.getValue().equals(message.getSendMode())) {
				// Caught by the single catch below, so the caller sees it wrapped in a
				// RemoteException.
				throw new MsgFrameClientException("send exception:Oneway delivery mode for activemq does not support temporarily");
			}
			// 每条消息只用自己的生存时间和优先级，未指定时用默认值
			long liveTime = this.defaultLiveTime;
			int priority = this.defaultPriority;
			if (StringUtils.isNotBlank(message.getLiveTimes())) {
				liveTime = Long.parseLong(message.getLiveTimes());
			}
			if(StringUtils.isNotBlank(message.getPriority())){
				priority = Integer.parseInt(message.getPriority());
			}
			if (hasSendMessageHook()) {
				context = new SendMsgContext();
				context.setBrokerAddr(getUrl());
				context.setMsg(message);
				context.setProducer(this);
				context.setQueue(getRealQueue());
				executeSendMessageHookBefore(context);
				startTime = System.currentTimeMillis();
			}
			//默认持久化 优先级为4
			getProducer().send(MessageCovertUtil.transActiveMQMessage(message), DeliveryMode.PERSISTENT, priority, (liveTime*1000));
			//钩子的增强处理
			if(hasSendMessageHook()){
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(true);
				executeSendMessageHookAfter(context);
			}
		}  catch (Exception e) {
			if (null != context) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(false);
				context.setException(e);
				executeSendMessageHookAfter(context);
			}
			throw new RemoteException("activemq网络错误" + this, e);
		} 
	}

}
