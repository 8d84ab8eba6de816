/*
 * Fixes the routing order for every load-balance strategy: cluster, then broker, then tag
 * filtering, then producer, with subclasses making the choice at each level.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;

import java.util.List;

public abstract class AbstractStrategy<T> implements ILoadBalanceStrategy<T> {

    @Override
    public final ProducerModel routeProducer(SubjectModel subjectModel, MsgFMessage message, T objExt) throws
            MsgFrameClientException {

        // Each step feeds the next: the chosen cluster supplies the brokers, the chosen broker
        // supplies the producers, and the subject's destination rule drops producers whose tag
        // does not fit the message, throwing if none remain.
        ClusterModel clusterModel = routeCluster(subjectModel.getClusters(), objExt);

        BrokerModel brokerModel = routeBroker(clusterModel.getBrokers(), objExt);

        List<ProducerModel> producerModels = subjectModel.getDestinationRule().doFilter(brokerModel.getProducers(),
                message);

        ProducerModel producerModel = routeProducer(producerModels, objExt);

        // A null choice from the subclass becomes an exception.
        if (null == producerModel) {
            throw new MsgFrameClientException("没有找到合适的发送者");
        }
        return producerModel;
    }


    protected abstract ClusterModel routeCluster(List<ClusterModel> clusterModel, T objExt);

    protected abstract BrokerModel routeBroker(List<BrokerModel> brokerModels, T objExt);

    protected abstract ProducerModel routeProducer(List<ProducerModel> producerModels, T objExt);

}
