/*
 * Kafka variant of the producer model: it creates its normal producer on first request and reuses
 * it, and it offers no transactional producer.
 */
package com.ai.aif.msgframe.producer.mq.kafka;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.kafka.api.KafkaMsgForNormalProducer;

/**
 * Producer model for one Kafka broker and destination, handing out a normal producer bound to
 * this model.
 */
public class KafkaProducerModel extends AProducerProviderModel implements ProducerModel {
	private IMsgForNormalProducer producer;

	public KafkaProducerModel(BrokerModel broker, DestinationInfo bo) {
		super(broker, bo);
	}

	@Override
	public IMsgForNormalProducer getNormalProducer() {
		// Created on the first call and reused afterwards, so every send through this model goes
		// through one instance.
		if (null == producer) {
			producer = new KafkaMsgForNormalProducer(this);
		}
		return producer;
	}

	@Override
	public IMsgForTxProducerInner getTxProducer() throws MsgFrameClientException {
		// Always null, so callers asking for a transactional Kafka producer must handle null
		// themselves.
		return null;
	}
}
