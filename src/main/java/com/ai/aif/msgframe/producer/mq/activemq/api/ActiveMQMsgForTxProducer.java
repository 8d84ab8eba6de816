/*
 * Sends framework transaction messages to ActiveMQ through a transacted JMS session held per
 * thread, so a thread's messages reach the broker only when that thread calls commit and are
 * dropped on rollback. send picks live time and priority for each message and runs any hooks. It
 * then sends persistently through a producer cached per real queue name in the thread's own map.
 * commit or rollback ends the transaction and then clearResources closes that thread's producers
 * and session and clears the used flag, so the next send on the thread opens a fresh session.
 * Sends, then commit or rollback, must therefore all run on the same thread.
 */
package com.ai.aif.msgframe.producer.mq.activemq.api;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQSession;
import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQMsgForTxProducer //
        extends
        BaseProducer<ActiveMQProducerModel>// mq生产者模型
        implements
        IMsgForTxProducerInner // 事务消息接口
{

	/**
	 * A logging mechanism
	 */
	private final static Logger logger = LoggerFactory
			.getLogger(ActiveMQMsgForTxProducer.class);
	/**
	 * Keyed by real queue name and shared by every instance and thread; getProducer2 fills it with
	 * producers built on the instance-wide session.
	 */
	private static final ConcurrentMap<String, MessageProducer> producerTable = new ConcurrentHashMap<String, MessageProducer>();// session producer 缓存
	/**
	 * Instance-wide transacted session, created once by getProducer2.
	 */
	private Session session;

	/**
	 * One session and one producer map per thread for this instance, so each producer sends on
	 * its own broker and commits only its own messages.
	 */
	private final ThreadLocal<Session> threadLocalSession = new ThreadLocal<Session>();
	/**
	 * Maps real queue name to producer for the current thread; removed in clearResources together
	 * with the session.
	 */
	private final ThreadLocal<ConcurrentMap<String, MessageProducer>> threadLocalMessageProducer = new ThreadLocal<ConcurrentMap<String, MessageProducer>>();

	/**
	 * Reset to false whenever clearResources runs, after commit or rollback.
	 */
	private boolean used;

	private long defaultLiveTime = Message.DEFAULT_TIME_TO_LIVE;// 消息生存时间
	private int defaultPriority = Message.DEFAULT_PRIORITY; // 消息优先级

	public ActiveMQMsgForTxProducer(ActiveMQProducerModel model) {
		super(model);
	}

	@Override
	public void send(MsgFMessageTX txMessage) throws MsgFrameClientException,
	        RemoteException {
		SendMsgContext context = null;
		long startTime = 0L;
		try {
			MsgFMessage message = txMessage.getMessage();
			// activemq 不支持此種发送方式
			if (StringUtils.isNotBlank(message.getSendMode()) && SendMode.ONEWAY.getValue().equals(
							message.getSendMode())) {
				// Caught by the first catch while context is still null, so no hook hears of it
				// and it is rethrown with the same text.
				throw new MsgFrameClientException("send exception:Oneway delivery mode for activemq does not support temporarily");
			}
			// 每条消息只用自己的生存时间和优先级，未指定时用默认值
			long liveTime = this.defaultLiveTime;
			int priority = this.defaultPriority;
			if (StringUtils.isNotBlank(message.getLiveTimes())) {
				// "60" gives 60 * 1000 = 60000 ms as the JMS time to live.
				liveTime = Long.parseLong(message.getLiveTimes());
			}
			if (StringUtils.isNotBlank(message.getPriority())) {
				priority = Integer.parseInt(message.getPriority());
			}
			if(hasSendMessageHook()){
				context = new SendMsgContext();
				context.setBrokerAddr(getUrl());
				context.setMsg(message);
				context.setTxProducer(this);
				context.setQueue(getRealQueue());
				executeSendMessageHookBefore(context);
				// Taken after the before hook, so cost time covers conversion and the send only.
				startTime = System.currentTimeMillis();
			}
			// 默认持久化 优先级为4
			getProducer(txMessage).send(MessageCovertUtil.transActiveMQMessage(message), DeliveryMode.PERSISTENT, priority, (liveTime*1000));
			
			//钩子的增强处理
			if(hasSendMessageHook()){
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(true);
				executeSendMessageHookAfter(context);
			}
		}catch (MsgFrameClientException mfEx) {
			if (null != context) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(false);
				context.setException(mfEx);
				executeSendMessageHookAfter(context);
			}
			throw new MsgFrameClientException(mfEx.getMessage(),mfEx);
		} catch (Exception e) {
			if (null != context) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(false);
				context.setException(e);
				executeSendMessageHookAfter(context);
			}
			// Also wraps parse errors and the RemoteException from getProducer, with this
			// producer's toString in the text.
			throw new RemoteException("activemq网络错误" + this, e);
		}
	}

	
	/**
	 * The destination comes from txMessage, not from the model, so one thread's transaction can
	 * span several queues and topics under one session and commit them together.
	 */
	private MessageProducer getProducer(MsgFMessageTX txMessage)
	 throws RemoteException {
		// 线程内唯一session
		if (null == threadLocalSession.get()) {
			// If session creation fails nothing is stored, so the next send on this thread tries
			// again.
			try {
				// 创建会话 transecited true
				Session session = ActiveMQResources.getInstance() //
						.createSession(getModelInfo().getSubject(),
								getModelInfo().getClusterName(),
						        getModelInfo().getUrl(),
						        getModelInfo().getBroker(), Boolean.TRUE);
				threadLocalSession.set(session);
			} catch (Exception e) {
				throw new RemoteException("activemq网络错误" + getModelInfo(), e);
			}
		}
		if (null == threadLocalMessageProducer.get()) {
			threadLocalMessageProducer.set(new ConcurrentHashMap<String, MessageProducer>());
		}
		
		// The key is only the real queue name, so a queue and a topic with the same name share one
		// cache entry.
		MessageProducer queueProducer = threadLocalMessageProducer.get().get(txMessage.getRealQueue());
		if (null != queueProducer) {
			return queueProducer;
		}
		try {
			Destination dest = txMessage.isQueueType() ? threadLocalSession.get().createQueue(txMessage.getRealQueue())
			        : threadLocalSession.get().createTopic(txMessage.getRealQueue());
			MessageProducer producer = threadLocalSession.get().createProducer(dest);
			// The existing entry wins, so later sends reuse the first producer stored for that
			// name.
			MessageProducer preProducer = threadLocalMessageProducer.get().putIfAbsent(txMessage.getRealQueue(), producer);
			if (null == preProducer) {
				return producer;
			}
			// 如果已经有值,则以已有的为准
			return preProducer;
		} catch (JMSException e) {
			throw new RemoteException("activemq网络错误" + getModelInfo(), e);
		}
	}
	
	/**
	 * Like getProducer but with one session per instance, and producers kept in the static table,
	 * so a name cached by one instance returns a producer bound to that instance's session.
	 */
	private MessageProducer getProducer2(MsgFMessageTX txMessage)
	 throws RemoteException {
		// 实例内唯一session
		if (null == session) {
			try {
				// 创建会话 transecited true
				session = ActiveMQResources.getInstance() //
						.createSession(getModelInfo().getSubject(),
								getModelInfo().getClusterName(),
						        getModelInfo().getUrl(),
						        getModelInfo().getBroker(), Boolean.TRUE);
			} catch (Exception e) {
				throw new RemoteException("activemq网络错误" + getModelInfo(), e);
			}
		}
		MessageProducer queueProducer = producerTable.get(txMessage.getRealQueue());
		if (null != queueProducer) {
			return queueProducer;
		}
		try {
			Destination dest = txMessage.isQueueType() ? session.createQueue(txMessage.getRealQueue())
			        : session.createTopic(txMessage.getRealQueue());
			MessageProducer producer = session.createProducer(dest);
			MessageProducer preProducer = producerTable.putIfAbsent(txMessage.getRealQueue(), producer);
			if (null == preProducer) {
				return producer;
			}
			// 如果已经有值,则以已有的为准
			return preProducer;
		} catch (JMSException e) {
			throw new RemoteException("activemq网络错误" + getModelInfo(), e);
		}
	}

	/**
	 * Commits only the calling thread's session; sends made on other threads are not included.
	 */
	@Override
	public boolean commit() throws MsgFrameClientException {
		try {
			threadLocalSession.get().commit();
		} catch (JMSException e) {
			// The rollback also clears resources; if the rollback throws, its exception leaves
			// this method instead of the commit error.
			rollback();
			throw new MsgFrameClientException("事务消息提交失败", e);
		}
		// Reached only after a successful commit; on failure, cleanup happens inside rollback.
		clearResources();
		return true;
	}

	@Override
	public boolean rollback() throws MsgFrameClientException {
		try {
			threadLocalSession.get().rollback();
		} catch (JMSException e) {
			// Clears resources before rethrowing, so a failed rollback still leaves this thread
			// ready to open a new session.
			clearResources();
			throw new MsgFrameClientException("事务消息回滚失败", e);
		}
		clearResources();
		return true;
	}

	/**
	 * Close errors are logged and not thrown, so cleanup continues. The cast requires the session
	 * from ActiveMQResources to be an ActiveMQ implementation.
	 */
	private void clearResources() {
		setUsed(Boolean.FALSE);
		if(null != threadLocalMessageProducer.get()){
			for (Map.Entry<String, MessageProducer> producer : threadLocalMessageProducer.get().entrySet()) {
				try {
					if (null != producer.getValue()) {
						producer.getValue().close();
					}
				} catch (JMSException e) {
					logger.error("关闭队列{}的生产者异常", producer.getKey(), e);
				}
			}
		}
		
		if (null != threadLocalSession.get()) {
			try {
				ActiveMQSession amqSession = (ActiveMQSession) threadLocalSession.get();
				// A session that is already closed is left alone.
				if (!amqSession.isClosed())
					amqSession.close();
			} catch (JMSException e) {
				logger.error("关闭session异常", e);
			}
		}
		
		// Removing both entries makes the next getProducer on this thread build a new session and
		// a new map, instead of reusing closed ones.
		threadLocalMessageProducer.remove();
		threadLocalSession.remove();
	}

	@Override
	public SendResult sendMessageInTransaction(MsgFMessage msg,
	        LocalTransactionExecuter executor) throws Exception {
		return null;
	}

	@Override
	public boolean isUsed() {
		return used;
	}

	@Override
	public void setUsed(boolean used) {
		this.used = used;
	}
}
