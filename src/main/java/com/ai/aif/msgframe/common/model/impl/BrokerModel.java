/*
 * Builds the live producer and consumer models for one broker URL of a cluster, and routes their
 * disconnect and reconnect events. On construction it loads the producer and consumer classes by
 * reflection from the cluster type. It asks the subject's rule class for the destinations, then
 * creates one producer and one consumer per destination. Disconnects and reconnects from those
 * models update the two lists and are passed up to the owning ClusterModel. Lookups pick producers
 * by tag and index, and consumers by tag filters or physical queues.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.enums.ClientType;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.health.StateHandler;
import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.ai.aif.msgframe.common.route.IDestinationRule;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.thread.ActivemqReconnectPoolTask;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Destination;

import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.JMSException;

import org.apache.activemq.transport.TransportDisposedIOException;

//包含的存储路径和生产者消费者
public class BrokerModel extends StateHandler{
	private String url;
	private String user;
	private String password;
	private ClusterModel parentModel;
	private List<ProducerModel> producers = new ArrayList<ProducerModel>();
	private List<ConsumerModel> consumers = new ArrayList<ConsumerModel>();
	/**
	 * Shared by every BrokerModel; it stays null until init first defers a connection, and is then
	 * created once and reused.
	 */
	private static ExecutorService ACTIVEMQ_RECONNECTPOOL=null;


	public BrokerModel(ClusterModel parentModel, Clusters.Cluster.Url url) throws MsgFrameClientException
	{
		this.url=url.getStringValue();
		this.user=url.getUser();
		this.password=url.getPassword();
		this.parentModel=parentModel;
		// Runs last because init reads parentModel and passes this, with url and credentials
		// already set, into each model constructor.
		init();
	}
	
	
	private void init() throws MsgFrameClientException
	{
		Destination destination=this.parentModel.getParentModel().getCfg();
		String mqType=this.parentModel.getCfg().getType().toString();
		//兼容原有工程的配置文件
		if(mqType.equals("activemq"))
			mqType="ActiveMQ";
		// For type "activemq" (renamed above) this yields
		// com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel; the consumer name
		// follows the same pattern.
		String producerClassName="com.ai.aif.msgframe.producer.mq."+mqType.toLowerCase()+"."+mqType+"ProducerModel";
		String consumerClassName="com.ai.aif.msgframe.consumer.mq."+mqType.toLowerCase()+"."+mqType+"ConsumerModel";
		try {
			Class<?> producerClass =Class.forName(producerClassName);
			Class<?> consumerClass =Class.forName(consumerClassName);
			//根据消息类型获取destinationinfo
			IDestinationRule rule=(IDestinationRule) Class.forName(destination.getRuleClass()).newInstance();
			List<DestinationInfo> bos=rule.makeDestinations(this.parentModel.getParentModel());
			for (DestinationInfo bo : bos) {
				try{
					// Implementations must expose a public (BrokerModel, DestinationInfo)
					// constructor; a missing constructor or failed cast is not caught here and is
					// wrapped by the outer catch.
					producers.add((ProducerModel) producerClass.getConstructor(BrokerModel.class,DestinationInfo.class).newInstance(this, bo));
				}catch (InvocationTargetException e) {
					// A failure is deferred only for an ActiveMQ cluster (either spelling of the type)
					// when the JMSException cause is a refused or disposed transport. Any other
					// failure stops the whole broker.
					if(mqType.equals("ActiveMQ") && e.getTargetException() instanceof JMSException && (e.getTargetException().getCause() instanceof ConnectException || e.getTargetException().getCause() instanceof TransportDisposedIOException)){//兼容工程第一次配置目标Broker不存在启动报错问题,使用线程池规避
						if(ACTIVEMQ_RECONNECTPOOL==null)
							ACTIVEMQ_RECONNECTPOOL=Executors.newCachedThreadPool();
						ACTIVEMQ_RECONNECTPOOL.execute(new ActivemqReconnectPoolTask(this, bo, producerClass,ClientType.PRODUCET));
						// The consumer for this destination waits for the same broker.
						ACTIVEMQ_RECONNECTPOOL.execute(new ActivemqReconnectPoolTask(this, bo, consumerClass,ClientType.CONSUMER));
						// Skips the direct consumer build, since its consumer is already queued on
						// the pool above.
						continue;
					}else throw new MsgFrameClientException("msgframe配置不符合约定", e);
				}
				
				try {
					consumers.add((ConsumerModel) consumerClass.getConstructor(BrokerModel.class,DestinationInfo.class).newInstance(this, bo));
				} catch (InvocationTargetException e) {//兼容工程第一次配置目标Broker不存在启动报错问题
					// Here the producer already exists, so only the consumer is handed to the
					// pool.
					if(e.getTargetException() instanceof JMSException && mqType.equals("ActiveMQ") && (e.getTargetException().getCause() instanceof ConnectException || e.getTargetException().getCause() instanceof TransportDisposedIOException)){
						if(ACTIVEMQ_RECONNECTPOOL==null)
							ACTIVEMQ_RECONNECTPOOL=Executors.newCachedThreadPool();
						ACTIVEMQ_RECONNECTPOOL.execute(new ActivemqReconnectPoolTask(this, bo, consumerClass,ClientType.CONSUMER));
					}else throw new MsgFrameClientException("msgframe配置不符合约定", e);
				}
			}
			
			
		}catch(Exception e) {
			// Also catches the MsgFrameClientException thrown above, so callers get it wrapped one
			// level deeper.
			throw new MsgFrameClientException("msgframe配置不符合约定", e);
		}
	}
	

	
	public List<ProducerModel> getProducers() {
		return producers;
	}



	public List<ConsumerModel> getConsumers() {
		return consumers;
	}



	@Override
	protected void handleDisconnection(IMsgframeModel model) {
		// Only the loss of the last producer is reported up to the cluster; consumer removals stay
		// local.
		if(model instanceof ProducerModel && producers.contains(model)) {
			producers.remove(model);
			if(producers.size()==0) {
				this.parentModel.handleDisconnection(this);
			}
		}else
		{
			consumers.remove(model);
		}
		
	}

	@Override
	protected void handleReconnect(IMsgframeModel model) {
		// A producer already in the list is ignored, so the cluster is notified only when a
		// producer is actually added back.
		if(model instanceof ProducerModel ) {
			if(producers.contains(model))
				return;
			producers.add((ProducerModel) model);
			this.parentModel.handleReconnect(this);
		}else
		{
			consumers.add((ConsumerModel) model);
		}
	}



	public String getUrl() {
		return url;
	}



	public ClusterModel getParentModel() {
		return parentModel;
	}
	
	public String getUser() {
		return user;
	}



	public String getPassword() {
		return password;
	}



	/**
	 * Scans every producer, so if several share a tag and index the last one wins; tag must be
	 * non-null.
	 */
	public ProducerModel findProducer(String tag,int index) throws MsgFrameClientException{
		ProducerModel model=null;
		for(ProducerModel producer:producers){
			if(tag.equals(producer.getTag()) && producer.getIndex()==index){
				model=producer;
			}
		}
		if(model==null){
			throw new MsgFrameClientException("找不到Broker："+this.toString()+"下的"+
			this.toString()+" tag:"+tag+" index:"+index+"生产者信息");
		}
		return model;
	}
	
	@Override
	public String toString() {
		// hashCode below derives from this text, so two brokers with the same cluster text and URL
		// hash alike.
		return this.getParentModel().toString()+" [broker url]"+this.url;
	}



	public int hashCode()
	{
		return toString().hashCode();
	}


	/**
	 * 根据过滤条件查找消费者
	 * @param consumerModelList
	 * @param tags
	 */
	public void findConsumerModel(List<ConsumerModel> consumerModelList,String... tags) throws MsgFrameClientException{
		// Each tag is trimmed and checked on its own: if tags are "a","b" and "a" matches two
		// consumers but "b" matches none, the list keeps those two and then the exception is
		// thrown. "*" adds every consumer, but still throws when this broker has none.
		for(String tag:tags){
			int size=consumerModelList.size();
			
			for(ConsumerModel consumer:consumers){
				//*表示全选择
				if("*".equals(tag.trim()))
				{
					consumerModelList.add(consumer);
					continue;
				}
			
				if(consumer.getTag().equals(tag.trim())){
					consumerModelList.add(consumer);
				}
			}
			if(size==consumerModelList.size()){
				throw new MsgFrameClientException(getParentModel().getParentModel().getSubject()+"主题找不到单个过滤条件"+tag);
			}
		}
	}
	
	/**
	 * 根据物理队列查找消费者
	 * @param consumerModelList
	 * @param physicalQueue
	 */
	public void findConsumerModel(List<ConsumerModel> consumerModelList,List<String> physicalQueue) throws MsgFrameClientException{
		// Unlike the tag version, one check covers the whole queue list: it fails only if no
		// consumer's real queue is in it.
		int size=consumerModelList.size();
		for(ConsumerModel consumer:consumers){
			if(physicalQueue.contains(consumer.getRealQueue()))
			{
				consumerModelList.add(consumer);
			}
		}
		if(size==consumerModelList.size()){
			throw new MsgFrameClientException(getParentModel().getParentModel().getSubject()+"主题找不到单个过滤条件,physicalQueue="+physicalQueue);
		}
	}


	

}
