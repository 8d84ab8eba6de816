/*
 * Pairs a broker and destination with a RabbitMQ normal producer, which is built from this model
 * on the first getNormalProducer call and returned again on later calls; getTxProducer returns
 * null, so no transactional producer is provided.
 */
package com.ai.aif.msgframe.producer.mq.rabbitmq;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.rabbitmq.api.RabbitMQMsgForNormalProducer;

public class RabbitMQProducerModel extends AProducerProviderModel implements ProducerModel 
{
	private IMsgForNormalProducer producer;
	private IMsgForTxProducerInner txProducer;
	
	
	public RabbitMQProducerModel(BrokerModel broker, DestinationInfo bo) {
		super(broker, bo);
	}

	@Override
	public IMsgForNormalProducer getNormalProducer() 
	{
		if(null == producer)
		{
			producer = new RabbitMQMsgForNormalProducer(this);
		}
		return producer;
	}

	@Override
	public IMsgForTxProducerInner getTxProducer() throws MsgFrameClientException 
	{
		// Callers get null here and must check for it before use.
		return null;
	}

}
