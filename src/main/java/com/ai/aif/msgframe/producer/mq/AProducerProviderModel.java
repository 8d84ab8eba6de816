/*
 * Abstract base that joins BaseModelInfo's broker and destination data with the ProducerModel
 * contract; it adds only a constructor that passes both to the parent.
 */
package com.ai.aif.msgframe.producer.mq;

import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

/**
 * 生产者模型抽象类，各MQ的生产者模型由 BrokerModel 按集群类型创建
 */
public abstract class AProducerProviderModel extends BaseModelInfo implements ProducerModel {

    public AProducerProviderModel(BrokerModel broker, DestinationInfo bo) {
        super(broker, bo);
    }
}
