/*
 * Producer model for ActiveMQ. Construction obtains a connection from ActiveMQResources for this
 * subject, cluster and url, and registers a transport listener on it, so loss and recovery of the
 * connection reach the broker model. Normal and transactional producers are created on first
 * request and then reused.
 */
package com.ai.aif.msgframe.producer.mq.activemq;

import javax.jms.JMSException;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.mq.activemq.MsgTransportListenerImpl;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQMsgForNormalProducer;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQMsgForTxProducer;

/**
 * activemq的生产者：创建时即连接broker并监听连接状态，broker不可用时抛出JMSException
 */
public class ActiveMQProducerModel extends AProducerProviderModel implements ProducerModel {

    private IMsgForNormalProducer producer;
    private IMsgForTxProducerInner txProducer;

    public ActiveMQProducerModel(BrokerModel broker, DestinationInfo bo) throws JMSException {
        super(broker, bo);
        // The listener receives this model, so transport events name this producer model when they
        // reach the broker.
        ActiveMQResources.getInstance().getConnection(getSubject(), getClusterName(), getUrl(), broker)
                .addTransportListener(new MsgTransportListenerImpl(this));
    }

    @Override
    public IMsgForNormalProducer getNormalProducer() {
        // Created on the first call and kept in the field; later calls return the same instance.
        if (null == producer) {
            producer = new ActiveMQMsgForNormalProducer(this);
        }
        return producer;
    }

    @Override
    public IMsgForTxProducerInner getTxProducer() {
        // Same lazy creation as the normal producer, cached separately.
        if (null == txProducer) {
            txProducer = new ActiveMQMsgForTxProducer(this);
        }
        return txProducer;
    }
}
