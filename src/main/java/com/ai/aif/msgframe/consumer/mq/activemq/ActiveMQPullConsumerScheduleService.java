/*
 * Drains an ActiveMQ consumer on a background thread, passing each message to the owning model and
 * committing or rolling back the pull session from the result. start creates a pool sized by
 * getPullThreadNums and schedules a single task after getPullNextDelayTimeMillis. That task loops
 * on receive until a JMS error ends it, which is how closing the consumer stops the pull.
 */
package com.ai.aif.msgframe.consumer.mq.activemq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQMessageConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQPullConsumerScheduleService extends
		PullConsumerScheduleService {
	private static final Logger log = LoggerFactory.getLogger(ActiveMQPullConsumerScheduleService.class);
	private MessageConsumer messageConsumer;
	/**
	 * The session the consumer was created on; commit and rollback go through it, so it must be
	 * the consumer's own session.
	 */
	private Session pullSession;
	private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

	public ActiveMQPullConsumerScheduleService(MessageConsumer messageConsumer,
			Session session, AConsumerProviderModel model, String subExpression,
			Subscribes.Subscribe scribe) {
		super(model, subExpression, scribe);
		this.messageConsumer = messageConsumer;
		this.pullSession = session;
		log.info("开始创建ActiveMQPullConsumerScheduleService" + getModel());
	}

	public void start() {
		scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(
				getPullThreadNums(), new ThreadFactoryImpl("PullMsgThread-"
						+ getSubjectName()));
		// Only this one task is scheduled, so a single pool thread runs the receive loop whatever
		// the pool size.
		scheduledThreadPoolExecutor.schedule(new Runnable() {
			@Override
			public void run() {
				Message message = null;
				try {
					while (messageConsumer != null) {
						// Waits up to five seconds, and a null result just means nothing arrived,
						// so the loop polls again.
						message = messageConsumer.receive(5000);
						if (message != null) {
						  try {
							MsgFMessage msg = MessageCovertUtil
									.transActiveMQMessage(message);
							IConsumerProcessor[] consumerProcessors = getConsumerProcessor();
							Object consumeResult = null;
							String consumerId = null;
							if (messageConsumer instanceof ActiveMQMessageConsumer) {
								consumerId = ((ActiveMQMessageConsumer)messageConsumer).getConsumerId().toString();
							}
							// Processor objects win when any are set; otherwise the subclass names
							// given through setSubclass are used.
							if (null != consumerProcessors && consumerProcessors.length > 0) {
								consumeResult = getModel().processMsg(msg, consumerId,
										null, consumerProcessors);
							} else {
								consumeResult = getModel().processMsg(msg, consumerId,
										null, getSubclass());
							}
							if (scribe.getTransaction()
									&& pullSession.getTransacted()) {
								// As in the push path, only a Boolean false rolls back, and null
								// or any other result commits.
								if (null != consumeResult
										&& consumeResult instanceof Boolean
										&& (Boolean) consumeResult == false) {
									pullSession.rollback();
								} else {
									pullSession.commit();	
								}
							}
						  } catch (Exception e) {
							// 单条消息的转换、处理或提交失败只记录，循环继续拉取
							log.error("处理消息失败，失败原因" + getModel(), e);
						  }
						}
					}
				} catch (JMSException e) {
					// A receive failure ends the loop. An IllegalStateException is the one expected
					// once the consumer has been closed.
					if (e instanceof javax.jms.IllegalStateException) {//说明是关闭消费者导致的异常
						log.info("关闭消费者成功。");
						// 拉取循环已结束，释放线程池
						scheduledThreadPoolExecutor.shutdown();
					} else {
						// Any other JMS error also ends the loop, but the pool is left running.
						e.printStackTrace();
					}
				}
			}
		}, getPullNextDelayTimeMillis(), TimeUnit.MILLISECONDS);
	}
}
