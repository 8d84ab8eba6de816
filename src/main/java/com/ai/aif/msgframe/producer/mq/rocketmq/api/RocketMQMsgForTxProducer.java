/*
 * Wraps a RocketMQ TransactionMQProducer for one model's destination. The constructor starts the
 * producer with a TransactionCheckListenerImpl that answers broker checks, and then creates a
 * topic for every configured topic and queue. sendMessageInTransaction converts a message and
 * hands it to RocketMQ along with a LocalTransactionExecuter, which runs the local transaction and
 * returns the state that commits or rolls back the message.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQTranMsgForProducer;
import com.asiainfo.msgframe.Destination;
import com.asiainfo.msgframe.Destinations;

import java.rmi.RemoteException;

import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 *@ClassName: RocketMQMsgForTxProducer 
 *@Description: rocketMQ的事务消息生产者
 */
public class RocketMQMsgForTxProducer extends BaseProducer implements
		IMsgForTxProducerInner {
	
	/**
	 * Log output from this class appears under RocketMQTranMsgForProducer's logger name.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(RocketMQTranMsgForProducer.class);
	private TransactionMQProducer producer;
	/**
	 * The destination is captured once at construction and used for every message conversion.
	 */
	private DestinationInfo destinationInfo;
	
	/**
	 * Field initializers run before the constructor body, so the listener already exists when init
	 * registers it.
	 */
	private TransactionCheckListener checkListener = new TransactionCheckListenerImpl();
	
	/**
	 * super must run first so that getModelInfo and getUrl work inside init; startup failures
	 * surface here as MsgFrameClientException.
	 */
	public RocketMQMsgForTxProducer(BaseModelInfo modelInfo) throws MsgFrameClientException {
		super(modelInfo);
		destinationInfo = modelInfo.getDestinationInfo();
		init();
	}
	
	
	@Override
	public void send(MsgFMessageTX txMessage) throws MsgFrameClientException,RemoteException 
	{
	}


	@Override
	public boolean commit() throws MsgFrameClientException {
		return false;
	}



	@Override
	public boolean rollback() throws MsgFrameClientException {
		return false;
	}
	
	
	public void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException {
		
	}
	
	private void init() throws MsgFrameClientException
	{
		String clusterName = "";
		try {
			if(null == producer)
			{
				clusterName =  this.getModelInfo().getClusterName();
				// The group is the center name plus "_" plus the cluster name, with
				// "defaultcenter" used when the first center has no name; for example,
				// "defaultcenter_c1".
				String centerName = ContainerModel.getInstance().getCfg().getCenters().getCenterArray(0).getName();
				if(null==centerName)
				{
					centerName = "defaultcenter";
				}
				producer = new TransactionMQProducer(centerName + "_"+clusterName);// 一个生产者组
				// The model's URL is used as the name server address.
				producer.setNamesrvAddr(getUrl());
				// 可能出现多个链接时，这个instanceName不能相同
				producer.setInstanceName(centerName +"_"+ System.currentTimeMillis());
				// The listener is registered before start() so that broker checks on unfinished
				// messages reach it.
				producer.setTransactionCheckListener(checkListener);
				producer.start();
				
				LOG.error("事务消息生产者启动成功！producerGroup:" + centerName + "_" +clusterName);
				Destinations destinations = ContainerModel.getInstance().getCfg().getDestinations();
				Destination[] topicList = destinations.getTopicArray();
				Destination[] queueList = destinations.getQueueArray();
				
				if(topicList != null)
				{
					for(Destination topic:topicList)
					{
						// Each topic name is looked up in the destination config to get its queue
						// count.
						producer.createTopic(TopicValidator.AUTO_CREATE_TOPIC_KEY_TOPIC, topic.getName(), ContainerModel.getInstance().findDestination(topic.getName()).getDestination().getNumber());
					}
				}
				
				if(queueList != null)
				{
					for(Destination queue:queueList)
					{
						producer.createTopic(TopicValidator.AUTO_CREATE_TOPIC_KEY_TOPIC, queue.getName(), ContainerModel.getInstance().findDestination(queue.getName()).getDestination().getNumber());
					}
				}
			}
		}catch(Exception e)
		{
			// 启动后失败时关闭已启动的生产者，释放其线程和连接
			if(null != producer)
			{
				producer.shutdown();
			}
			LOG.error("事务消息客户端启动失败",e);
			throw new MsgFrameClientException("事务消息客户端启动失败",e);
		}
		
	}
	
	@Override
	public SendResult sendMessageInTransaction(final MsgFMessage msg,LocalTransactionExecuter executor) throws Exception
	{
		Message rmsg = MessageCovertUtil.transRocketMQMessage(destinationInfo, msg);
		// The null argument is what the executor receives as its arg, so the executor must not
		// rely on it.
		return this.producer.sendMessageInTransaction(rmsg, executor, null);
	}

	@Override
	public boolean isUsed() {
		return false;
	}
	@Override
	public void setUsed(boolean used) {
		
	}
}
