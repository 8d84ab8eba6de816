/*
 * Routes by an order id string, choosing a cluster, broker, producer or consumer through a
 * ConsistentHashAlgorithm built from the candidate list and cached per list. routeConsumer repeats
 * the producer path for consumers, filtering them by the subject's destination rule.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.util.ConsistentHashAlgorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsistentHashStrategy extends AbstractStrategy<String> {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Lookups use List equality, so any list with the same members in the same order reuses one
     * cached algorithm, whatever list object is passed.
     */
    private Map<List, ConsistentHashAlgorithm> map = new HashMap();

    private ConsistentHashAlgorithm findAlgorithm(List models) {

        ConsistentHashAlgorithm algorithm = map.get(models);
        // A changed member list misses the cache and gets a new algorithm; old entries are never
        // removed.
        if (algorithm == null) {
            algorithm = new ConsistentHashAlgorithm(models);
            // 以当前成员的副本为键，列表之后的变化不会改动已有的键
            map.put(new ArrayList(models), algorithm);
        }
        return algorithm;
    }

    @Override
    protected ClusterModel routeCluster(List<ClusterModel> clusterModel, String orderId) {
        return (ClusterModel)findAlgorithm(clusterModel).getShardInfo(orderId);
    }

    @Override
    protected BrokerModel routeBroker(List<BrokerModel> brokerModels, String orderId) {
        return (BrokerModel)findAlgorithm(brokerModels).getShardInfo(orderId);
    }

    @Override
    protected ProducerModel routeProducer(List<ProducerModel> producerModels, String orderId) {
        return (ProducerModel)findAlgorithm(producerModels).getShardInfo(orderId);
    }


    public final ConsumerModel routeConsumer(SubjectModel subjectModel, MsgFMessage message, String orderId) throws
            MsgFrameClientException {

        ClusterModel clusterModel = routeCluster(subjectModel.getClusters(), orderId);

        BrokerModel brokerModel = routeBroker(clusterModel.getBrokers(), orderId);

        List<ConsumerModel> consumerModels = subjectModel.getDestinationRule().doFilter(brokerModel.getConsumers(),
                message);

        // Unlike the base class producer path, a null result here is returned to the caller rather
        // than thrown.
        return (ConsumerModel)findAlgorithm(consumerModels).getShardInfo(orderId);
    }
}
