/*
 * Groups the brokers of one configured cluster under a subject. It builds a BrokerModel per
 * configured URL and relays disconnect and reconnect events between its brokers and the parent
 * SubjectModel. It also fans out consumer lookups to every broker.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.health.StateHandler;
import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.asiainfo.msgframe.Clusters;

import java.util.ArrayList;
import java.util.List;

public class ClusterModel extends StateHandler {
	private Clusters.Cluster cfg;
	private SubjectModel parentModel;
	private List<BrokerModel> brokers = new ArrayList<BrokerModel>();

	public ClusterModel(SubjectModel parentModel, Clusters.Cluster cluster) throws MsgFrameClientException {
		this.cfg = cluster;
		this.parentModel = parentModel;
		// Called last so the broker constructors can read cfg and reach the subject through this.
		init();
	}
	
	private void init() throws MsgFrameClientException
	{
		for(Clusters.Cluster.Url url:cfg.getUrlArray())
		{
			BrokerModel brokerModel=new BrokerModel(this, url);
			// A broker left with no producers and no consumers, for example when every destination
			// was deferred, is not kept in the list.
			if(brokerModel.getProducers().size()>0 || brokerModel.getConsumers().size()>0)
				brokers.add(brokerModel);
		}
	}
	
	public boolean hasBrokers() {
		return !brokers.isEmpty();
	}

	/**
	 * Unlike hasBrokers, this throws rather than returning an empty list.
	 */
	public List<BrokerModel> getBrokers() throws MsgFrameClientException {
		if(brokers.isEmpty())
			throw new MsgFrameClientException(this+"找不到broker信息");
		return brokers;
	}



	@Override
	protected void handleDisconnection(IMsgframeModel model) {
		if(brokers.contains(model)) {
			BrokerModel brokerModel=(BrokerModel)model;
			// A broker is dropped once either of its lists is empty; the subject hears of it only
			// when no broker remains.
			if(brokerModel.getConsumers().isEmpty() || brokerModel.getProducers().isEmpty()) {
				brokers.remove(model);
			}
			if(brokers.size()==0)
				parentModel.handleDisconnection(this);
		}
	}

	@Override
	protected void handleReconnect(IMsgframeModel model) {
		// Re-adding is guarded against duplicates, but the subject is notified on every call.
		if(!brokers.contains(model))
			brokers.add((BrokerModel) model);
		parentModel.handleReconnect(this);
	}

	public SubjectModel getParentModel() {
		return parentModel;
	}

	public Clusters.Cluster getCfg() {
		return cfg;
	}

	/**
	 * 根据过滤条件查找消费者
	 * @param consumerModelList
	 * @param tags
	 */
	public void findConsumerModel(List<ConsumerModel> consumerModelList,String... tags) throws MsgFrameClientException{
		// Each broker throws when a tag matches none of its consumers, so one broker lacking a tag
		// aborts the loop and leaves earlier matches in the list.
		for(BrokerModel broker:brokers){
			broker.findConsumerModel(consumerModelList, tags);
		}
	}

	
	/**
	 * 根据物理队列查找消费者
	 * @param consumerModelList
	 * @param physicalQueue
	 */
	public void findConsumerModel(List<ConsumerModel> consumerModelList,List<String> physicalQueue) throws MsgFrameClientException{
		for(BrokerModel broker:brokers){
			broker.findConsumerModel(consumerModelList, physicalQueue);
		}
	}
	

	
	@Override
	public String toString() {
		return this.getParentModel().toString()+" [集群]"+cfg.getName();
	}

	/**
	 * Keyed on the cluster name alone, so clusters with the same name under different subjects
	 * compare equal even though their toString texts differ.
	 */
	public int hashCode()
	{
		// 与equals一致，只取集群名称
		return getCfg().getName().hashCode();
	}


	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ClusterModel)) {
			return false;
		}
		return ((ClusterModel) other).getCfg().getName().equals(getCfg().getName());
	}
	

}
