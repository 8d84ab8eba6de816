/*
 * Holds the settings a pull-based consumer needs and leaves the pulling loop itself to subclasses
 * through start(). The constructor copies the destination info and broker out of the given
 * provider model, and the getters read subject, tag, queue type and url from them. Pull delay and
 * batch size come from the subscription. The processor class names and instances are supplied
 * later through setters, matching the argument types of the two processMsg overloads.
 */
package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

public abstract class PullConsumerScheduleService {
	private DestinationInfo bo;
	private BrokerModel broker;
	private AConsumerProviderModel model;
	private String subExpression;
	private String [] subclass;
	private IConsumerProcessor [] consumerProcessor ;
	protected Subscribes.Subscribe scribe;

	public PullConsumerScheduleService(AConsumerProviderModel model,String subExpression,Subscribes.Subscribe scribe) {
		this.model = model;
		this.bo = model.getDestinationInfo();
		this.broker = model.getBroker();
		this.subExpression = subExpression;
		this.scribe = scribe;
	}

	public String getSubjectName() {
		return bo.getSubjectName();
	}

	public int getPullThreadNums() {
		// There is one pull thread per consumer registered on the broker, e.g. a broker with three
		// consumers gives 3.
		return broker.getConsumers().size();
	}
	public int getPullNextDelayTimeMillis(){
		return scribe.getPullNextDelayTimeMillis();
	}
	public int getMaxNums(){
		return scribe.getMaxNums();
	}

	public String getTag() {
		return bo.getTag();
	}

	public boolean isQueueType() {
		return bo.isQueueType();
	}

	public String getUrl() {
		return broker.getUrl();
	}
	public abstract void start();

	/**
	 * @return the model
	 */
	public AConsumerProviderModel getModel() {
		return model;
	}

	/**
	 * @return the subExpression
	 */
	public String getSubExpression() {
		return subExpression;
	}

	/**
	 * @return the subclass
	 */
	public String[] getSubclass() {
		return subclass;
	}

	/**
	 * @param subclass the subclass to set
	 */
	public void setSubclass(String[] subclass) {
		this.subclass = subclass;
	}

	/**
	 * @return the consumerProcessor
	 */
	public IConsumerProcessor[] getConsumerProcessor() {
		return consumerProcessor;
	}

	/**
	 * @param consumerProcessor the consumerProcessor to set
	 */
	public void setConsumerProcessor(IConsumerProcessor[] consumerProcessor) {
		this.consumerProcessor = consumerProcessor;
	}

}
