/*
 * Sends RocketMQ half (prepared) messages and later commits or rolls them back on request. The
 * constructor builds one TransactionMQProducer for a cluster, applies the "HALFPRODUCER" parameter
 * set, starts it, and then creates a topic for every configured topic and queue. send marks a
 * message as prepared and returns its SendResult. The caller keeps that result and later passes it
 * to commitMessage or rollbackMessage to end the transaction. The TransactionCheckListener given
 * at construction answers the broker's checks on half messages that have not yet been ended.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import com.ai.aif.msgframe.common.IHalfMsgForProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.RocketMqUtil;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RqClientParamParser;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Destination;
import com.asiainfo.msgframe.Destinations;

import java.util.HashMap;
import java.util.Map;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 *@ClassName: RocketMQTranMsgForProducer 
 *@Description: rocketMQhalf消息 半消息生产者
 */
public class RocketMQTranMsgForProducer implements IHalfMsgForProducer {
	private static final Logger LOG = LoggerFactory.getLogger(RocketMQTranMsgForProducer.class);
	/**
	 * Single producer, started in init and shared by send, commitMessage and rollbackMessage.
	 */
	private TransactionMQProducer producer;
	
	private Clusters.Cluster cluster;
	
	/**
	 * Construction connects to the cluster and throws MsgFrameClientException if loading
	 * parameters or starting fails.
	 */
	public RocketMQTranMsgForProducer(Clusters.Cluster cluster,TransactionCheckListener tcl ) throws MsgFrameClientException {
		init(cluster,tcl);
	}
	
	private void init(Clusters.Cluster cluster, TransactionCheckListener tcl) throws MsgFrameClientException
	{
		// 从这可以发现缺点，一个生产者只能设置一个链接名字
		this.cluster = cluster;
		// 生产者组名称 = 中心名称 + "_" + 集群名称
		String centerName = ContainerModel.getInstance().getCfg().getCenters().getCenterArray(0).getName();
		// The center name comes from the first configured center; if it is null, "defaultcenter"
		// is used, so cluster "c1" gives group "defaultcenter_c1".
		if(null==centerName)
		{
			centerName = "defaultcenter";
		}
		
		producer = new TransactionMQProducer(centerName + "_"+cluster.getName());// 一个生产者组
		// Only the first URL of the cluster is used as the name server address.
		producer.setNamesrvAddr(cluster.getUrlArray(0).getStringValue());// 连接地址
		// 可能出现多个链接时，这个instanceName不能相同
		producer.setInstanceName(centerName +"_"+ System.currentTimeMillis());
		
		try {
			Map<String,HashMap<String,String>> paramMap  = RqClientParamParser.allParamMap;
			// Entries of the "HALFPRODUCER" map are copied onto the producer's properties by
			// map2Object.
			Map<String,String> producerMap = paramMap.get("HALFPRODUCER");
			
			RocketMqUtil.map2Object(producerMap, producer);
			// The check listener is set before start() so that broker checks are routed to it from
			// the start.
			producer.setTransactionCheckListener(tcl);
		} catch (Exception e1) {
			LOG.error("加载rocketmq失败！", e1);
			// The producer has not been started yet at this point, so there is nothing to shut
			// down before throwing.
			throw new MsgFrameClientException("加载rocketmq失败！,失败原因：", e1);
			
		}// 初始化连接参数
			
		// Topics are created only after start(), because createTopic goes through the running
		// client. Each configured topic and queue becomes a topic using the default key topic
		// and the queue count from its destination config.
		try {
			producer.start();
			LOG.info("half消息生产者启动成功！producerGroup:" + centerName + "_" +cluster.getName());
			Destinations destinations = ContainerModel.getInstance().getCfg().getDestinations();
			Destination[] topicList = destinations.getTopicArray();
			Destination[] queueList = destinations.getQueueArray();
			
			if(topicList != null)
			{
				for(Destination topic:topicList)
				{
					// The queue count for each topic is read from that destination's own config
					// entry, looked up by name.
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
		} catch (MQClientException e) {
			// 启动后失败时关闭已启动的生产者，释放其线程和连接
			producer.shutdown();
			LOG.error("初始化half消息生产者失败",e);
			throw new MsgFrameClientException("初始化half消息生产者失败,失败原因：", e);
		}
	}
	
	
	
	@Override
	public SendResult send(String topic,MsgFMessage message) throws MsgFrameClientException 
	{
		DestinationInfo destinationInfo = new DestinationInfo(topic,message.getFilterTag());
		Message rmsg = MessageCovertUtil.transRocketMQMessage(destinationInfo, message);
		try {
			// 作为half消息发送：提交或回滚之前消费者收不到
			MessageAccessor.putProperty(rmsg, MessageConst.PROPERTY_TRANSACTION_PREPARED, "true");
			// The producer group property tells the broker which group to ask when it later checks
			// the state of this half message.
			MessageAccessor.putProperty(rmsg, MessageConst.PROPERTY_PRODUCER_GROUP, producer.getProducerGroup());
			// A plain send is used rather than sendMessageInTransaction, so no local executor
			// runs; the transaction stays open until commitMessage or rollbackMessage is called
			// with this result.
			return producer.send(rmsg);
		} catch (Exception e) {
			// Any failure while converting or sending is wrapped in MsgFrameClientException, with
			// the cause kept.
			throw new MsgFrameClientException("发送half消息失败", e);
		}
	}
	
	

	/**
	 * 执行提交
	 */
	@Override
	public boolean commitMessage(SendResult sendResult) {
		try {
			LOG.info("提交事务："+sendResult);
			// endTransaction uses the SendResult to identify the half message; a failure is logged
			// and reported as false instead of being thrown, so callers must check the return
			// value.
			producer.getDefaultMQProducerImpl().endTransaction(null, sendResult, LocalTransactionState.COMMIT_MESSAGE, null);
			return true;
		} catch (Exception e) {
			LOG.error("提交half异步消息失败:", e);
			return false;
		}
	}
	/**
	 * 执行回滚
	 */
	@Override
	public boolean rollbackMessage(SendResult sendResult) {
		try {
			LOG.info("回滚事务："+sendResult);
			// Works like commitMessage but with ROLLBACK_MESSAGE, so the broker discards the half
			// message; any failure returns false.
			producer.getDefaultMQProducerImpl().endTransaction(null, sendResult, LocalTransactionState.ROLLBACK_MESSAGE, null);
			return true;
		} catch (Exception e) {
			LOG.error("提交half异步消息失败:", e);
			return false;
		}
	}

	
}
