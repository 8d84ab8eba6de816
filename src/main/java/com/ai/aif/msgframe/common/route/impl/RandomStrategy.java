/*
 * Picks cluster, broker and producer uniformly at random, unless a cluster is given.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RandomStrategy extends AbstractStrategy<ClusterModel> {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected ClusterModel routeCluster(List<ClusterModel> clusterModel, ClusterModel objExt) {
        // A given cluster is found by equals; if it is not in the list, indexOf gives -1 and get
        // throws.
        if (objExt != null) {
            return clusterModel.get(clusterModel.indexOf(objExt));
        }
        // Math.random() is in [0,1), so the product floors to 0..size-1; e.g. 0.7 with 3 clusters
        // gives index 2. An empty list throws.
        return clusterModel.get((int)(Math.random() * clusterModel.size()));
    }

    @Override
    protected ProducerModel routeProducer(List<ProducerModel> producerModels, ClusterModel obj) {
        return producerModels.get((int)(Math.random() * producerModels.size()));
    }

    @Override
    protected BrokerModel routeBroker(List<BrokerModel> brokerModels, ClusterModel obj) {
        return brokerModels.get((int)(Math.random() * brokerModels.size()));
    }

}
