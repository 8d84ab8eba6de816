/*
 * Consumes ActiveMQ messages for one destination, either by pushing them to a JMS listener or by
 * handing the consumer to a scheduled pull service, and also reads synchronous replies. Whichever
 * of the four subscribe methods is called first wins. It registers a transport listener on the
 * shared connection, stores the subscribe settings, then lazily creates the consumer and its own
 * session, whose transacted mode follows those settings. Push and pull paths convert each message,
 * pass it to processMsg, and commit or roll back the session from the result. receive uses a
 * throwaway session per call, and unsubscribe closes the subscription consumer and session.
 */
package com.ai.aif.msgframe.consumer.mq.activemq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.ReceiveMsgFObjectMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQConsumerModel extends AConsumerProviderModel implements
		ConsumerModel {
	private static final Logger log = LoggerFactory
			.getLogger(ActiveMQConsumerModel.class);

	private static final ActiveMQResources RESOURCES = ActiveMQResources
			.getInstance();

	// 每个connection只注册一次传输监听
	private Map<ActiveMQConnection, TransportListener> transportListeners = new HashMap<ActiveMQConnection, TransportListener>();

	private MessageConsumer consumer; // 消费数据的时候，使用的是消息消费者
	private Session session; // 这个session是消费时候使用的

	private Subscribes.Subscribe scribe;

	/**
	 * Static, so this one lock serializes unsubscribe across every instance of this class, not
	 * just this one.
	 */
	private static Object lock = new Object();

	/**
	 * Flips to true on the first subscribe call, after which any later subscribe call on this
	 * instance returns without doing anything; nothing in this class sets it back.
	 */
	protected final AtomicBoolean started = new AtomicBoolean(false);

	public ActiveMQConsumerModel(BrokerModel broker, DestinationInfo bo)
			throws Exception {
		super(broker, bo);

	}

	@Override
	public void pushSubscribe(final String tags, Subscribes.Subscribe scribe,
			final String... subclass) {
		// compareAndSet lets exactly one caller, even among concurrent threads, run the setup
		// below.
		if (started.compareAndSet(false, true)) {
			try {
				// A failure here is only logged, and the subscription still goes ahead without the
				// transport listener.
				init();
			} catch (Exception e1) {
				log.error("添加activemq生产者与broker的连接监听失败", e1);
			}
			// Must be set before getConsumer, which reads the transaction flag from these settings
			// to create its session.
			this.scribe = scribe;
			try {
				final MessageConsumer mc = getConsumer();
				mc.setMessageListener(new MessageListener() {
					// Captures the session that getConsumer has just created, so commit and
					// rollback act on the session this consumer belongs to.
					Session listenerSession = session;

					@Override
					public void onMessage(Message msg) {
						String consumerId = null;
						try {
							if (mc instanceof ActiveMQMessageConsumer) {
								consumerId = ((ActiveMQMessageConsumer) mc)
										.getConsumerId().toString();
							}
							Object consumeResult = processMsg(
									MessageCovertUtil.transActiveMQMessage(msg),
									consumerId, null, subclass);
							// Commit or rollback happens only when the settings ask for
							// transactions and the session really is transacted; otherwise nothing
							// is done here.
							if (getScribe().getTransaction()
									&& listenerSession.getTransacted()) {
								// Only an explicit Boolean false rolls back, and null or any other
								// value commits. For example, a processor returning Boolean.FALSE
								// rolls the session back so the message can be redelivered, while
								// one returning "done" or null commits it.
								if (null != consumeResult
										&& consumeResult instanceof Boolean
										&& (Boolean) consumeResult == false) {
									listenerSession.rollback();
								} else {
									listenerSession.commit();
								}
							}
						} catch (Exception e) {
							// Any exception from conversion, processing or commit lands here and,
							// in a transacted setup, rolls the session back.
							log.error("处理消息失败，失败原因" + ActiveMQConsumerModel.this, e);
							try {
								if (getScribe().getTransaction()
										&& listenerSession.getTransacted()) {
									listenerSession.rollback();
								}
							} catch (JMSException e1) {
								log.error("处理消息失败，回滚异常,consumer={}",
										ActiveMQConsumerModel.this, e1);
							}
						}
					}

				});
			} catch (Exception e) {
				log.error("订阅消息失败：" + this, e);
			}
		}

	}

	@Override
	public void pullSubscribe(String tags, Subscribes.Subscribe scribe,
			final String... subclass) {
		if (started.compareAndSet(false, true)) {
			try {
				init();
			} catch (Exception e1) {
				log.error("添加activemq生产者与broker的连接监听失败", e1);
			}
			this.scribe = scribe;

			try {
				PullConsumerScheduleService taskSchedule = new ActiveMQPullConsumerScheduleService(
						getConsumer(), session, this, tags, this.scribe);
				taskSchedule.setSubclass(subclass);
				taskSchedule.start();
			} catch (RemoteException e) {
				log.error("订阅消息失败：" + this, e);
			}
		}
	}

	@Override
	public Serializable receive(String messageId, int timeout)
			throws MsgFrameClientException, ConsumerException {
		MessageConsumer consumer = null;
		Session replySession = null;
		try {
			// 请求方的消费者模型可能从未订阅，此时没有订阅配置
			replySession = RESOURCES.createSession(getSubject(), getClusterName(), getUrl(), getBroker(),
					getScribe() != null && getScribe().getTransaction());
			consumer = getReplyConsumer(replySession, messageId);
			// JMS receive waits up to timeout milliseconds, and a timeout of 0 blocks until a
			// reply arrives.
			Message replyMessage = consumer.receive(timeout);
			if (replyMessage == null) {
				// A null return means no matching reply came within the wait, and it is reported
				// as a client exception.
				throw new MsgFrameClientException("同步消息：" + messageId + "请求超时，超时时间：" + timeout);
			}
			// The converted reply is expected to be a ReceiveMsgFObjectMessage, and its wrapped
			// payload is what the caller gets.
			ReceiveMsgFObjectMessage receiveMsg = (ReceiveMsgFObjectMessage) MessageCovertUtil.transActiveMQMessage(replyMessage);
			return receiveMsg.getMsg();
		} catch (JMSException e) {
			throw new MsgFrameClientException("ActiveMQ发生错误", e);
		} finally {
			// The reply consumer and its session are per call, so they are closed on every path.
			if (consumer != null || replySession != null) {
				try {
					if (consumer != null) {
						consumer.close();
					}
					if (replySession != null) {
						replySession.close();
					}
				} catch (JMSException e) {
					// An exception thrown here replaces any exception already leaving the try
					// block, including the timeout one.
					throw new MsgFrameClientException("ActiveMQ发生错误", e);
				}
			}
		}

	}

	/**
	 * 获取同步消息的消费者，用于同步发送的时候使用
	 */
	private MessageConsumer getReplyConsumer(Session replySession, String messageId)
			throws JMSException, MsgFrameClientException {
		MessageConsumer consumer = null;
		// Replies are read from a queue named after the real queue plus "_reply", filtered by a
		// selector on the message id header, and topics are rejected. For a message id of ab'c the
		// selector ends in = 'ab''c', and a null id becomes the text null.
		if (isQueueType()) {
			// 选择器中的单引号需要转义
			consumer = replySession
					.createConsumer(
							replySession
									.createQueue(getRealQueue() + "_reply"),
							MsgFMessage.HEADER_MESSAGE_ID + " = '" + String.valueOf(messageId).replace("'", "''") + "'");
		} else {
			throw new MsgFrameClientException("主题不支持同步消息" + this);
		}
		return consumer;
	}

	private MessageConsumer getConsumer() throws RemoteException {
		// Created on the first call and then reused, so the subscribe path and the pull service
		// share this one consumer and session until unsubscribe sets them to null.
		if (consumer == null) {
			try {
				// 消息消费者要单独创建session
				session = RESOURCES.createSession(getSubject(), getClusterName(),
						getUrl(), getBroker(),
						getScribe().getTransaction());
				// The same real queue name serves as a queue or a topic depending on the
				// destination type.
				Destination destination = getDestinationInfo().isQueueType() ? 
						session.createQueue(getRealQueue()) : session
								.createTopic(getRealQueue());
				consumer = session.createConsumer(destination);
			} catch (JMSException e) {
				throw new RemoteException("activemq网络异常" + this, e);
			}
		}
		return consumer;
	}

	private void init() throws Exception {
		ActiveMQConnection conn = RESOURCES.getConnection(getSubject(), getClusterName(), getUrl(), getBroker());
		// The map belongs to this instance, so another model on the same connection registers its
		// own listener.
		if (!transportListeners.containsKey(conn)) {
			TransportListener transportListener = new MsgTransportListenerImpl(
					this);
			conn.addTransportListener(transportListener);
			transportListeners.put(conn, transportListener);
		}
	}

	public Subscribes.Subscribe getScribe() {
		return scribe;
	}

	public void setScribe(Subscribes.Subscribe scribe) {
		this.scribe = scribe;
	}

	/**
	 * Works like the String-based pullSubscribe, but hands processor objects to the pull service,
	 * which prefers them over subclass names when the array is non-empty.
	 */
	@Override
	public void pullSubscribe(String tags, Subscribes.Subscribe scribe,
			IConsumerProcessor... subclass) {
		if (started.compareAndSet(false, true)) {
			try {
				init();
			} catch (Exception e) {
				log.error("添加activemq生产者与broker的连接监听失败", e);
			}
			this.scribe = scribe;
			try {
				PullConsumerScheduleService taskSchedule = new ActiveMQPullConsumerScheduleService(
						getConsumer(), session, this, tags, this.scribe);
				taskSchedule.setConsumerProcessor(subclass);
				taskSchedule.start();
			} catch (RemoteException e) {
				log.error("订阅消息失败：" + this, e);
			}
		}
	}

	/**
	 * Follows the same flow as the String-based pushSubscribe, except that processMsg receives
	 * processor objects instead of subclass names.
	 */
	@Override
	public void pushSubscribe(String tags, Subscribes.Subscribe scribe,
			final IConsumerProcessor... subclass) {
		if (started.compareAndSet(false, true)) {
			try {
				init();
			} catch (Exception e1) {
				log.error("添加activemq生产者与broker的连接监听失败", e1);
			}
			this.scribe = scribe;
			try {
				final MessageConsumer mc = getConsumer();
				mc.setMessageListener(new MessageListener() {
					Session listenerSession = session;

					@Override
					public void onMessage(Message msg) {
						String consumerId = null;
						try {
							if (mc instanceof ActiveMQMessageConsumer) {
								consumerId = ((ActiveMQMessageConsumer) mc)
										.getConsumerId().toString();
							}
							Object consumeResult = processMsg(
									MessageCovertUtil.transActiveMQMessage(msg),
									consumerId, null, subclass);
							if (getScribe().getTransaction()
									&& listenerSession.getTransacted()) {
								if (null != consumeResult
										&& consumeResult instanceof Boolean
										&& (Boolean) consumeResult == false) {
									listenerSession.rollback();
								} else {
									listenerSession.commit();	
								}
							}
						} catch (Exception e) {
							log.error("处理消息失败，失败原因" + ActiveMQConsumerModel.this, e);
							try {
								if (getScribe().getTransaction()
										&& listenerSession.getTransacted()) {
									listenerSession.rollback();
								}
							} catch (JMSException e1) {
								log.error("处理消息失败，回滚异常,consumer={}",
										ActiveMQConsumerModel.this, e1);
							}
						}
					}

				});
			} catch (Exception e) {
				log.error("订阅消息失败：" + this, e);
			}
		}
	}

	@Override
	public void unsubscribe(String topicName, String tags) throws MsgFrameClientException {
		try {
      // Checked once outside the lock to skip locking when already closed, and again inside it so
      // that two callers cannot both close.
      if (consumer != null && session != null) {
			synchronized (lock) {
        if (consumer != null && session != null) {
					// The consumer is closed before its session. If a close fails, the fields keep
					// their values and the error reaches the caller.
					consumer.close();
					session.close();
					consumer = null;
					session = null;
				}
			}
		}
		} catch (JMSException e) {
			log.error("消费者停止消费出现异常", e);
			throw new MsgFrameClientException("消费者停止消费出现异常" + this, e);
		}
	}
}
