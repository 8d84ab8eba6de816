/*
 * Pairs a broker and destination with RocketMQ producers: a normal producer and a transactional
 * one, each built from this model on first request and reused afterwards, plus a key built from
 * the subject and URL.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RocketMQMsgForNormalProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RocketMQMsgForTxProducer;

/** 
 * @ClassName: RocketMQProducerModel 
 * @Description: rocketmq的生产者
 */
public class RocketMQProducerModel extends AProducerProviderModel implements ProducerModel 
{
	
	private IMsgForNormalProducer producer;
	private IMsgForTxProducerInner txProducer;
	
	public RocketMQProducerModel(BrokerModel broker, DestinationInfo bo) {
		super(broker, bo);
	}

	@Override
	public IMsgForNormalProducer getNormalProducer() 
	{
		if(null == producer)
		{
			producer = new RocketMQMsgForNormalProducer(this);
		}
		return producer;
	}

	@Override
	public IMsgForTxProducerInner getTxProducer() throws MsgFrameClientException 
	{
		// Building the transactional producer starts a RocketMQ client and may throw; the field
		// then stays null, so the next call tries again.
		if(null == txProducer)
		{
			txProducer = new RocketMQMsgForTxProducer(this);
		}
		return txProducer;
	}

	/**
	 * Joins the subject and the URL's hash code; for example, subject "orders" with a URL hashing
	 * to -42 gives "orders_-42".
	 */
	public String generationUniqueKey() {
		return getSubject()+"_"+getUrl().hashCode();
	}
}
