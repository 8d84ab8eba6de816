/*
 * Models one configured queue or topic. The constructor instantiates the destination's rule class
 * by reflection and builds a ClusterModel for each named cluster, looking up its settings in the
 * container's static configuration. The clusters list holds only routable clusters: StateHandler
 * callbacks remove a cluster on disconnection and add it back on reconnection. The list is
 * copy-on-write, so readers can iterate while these callbacks change it.
 */
package com.ai.aif.msgframe.common.model.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.health.StateHandler;
import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.ai.aif.msgframe.common.route.IDestinationRule;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Destination;

/**
 * 一个队列或主题及其所在的集群
 */
public class SubjectModel extends StateHandler {
    private final ContainerModel parentModel;
    private final Destination cfg;
    private final IDestinationRule destinationRule;
    private final List<ClusterModel> clusters = new CopyOnWriteArrayList<ClusterModel>();

    public SubjectModel(ContainerModel parentModel, Destination cfg) throws MsgFrameClientException {
        this.parentModel = parentModel;
        this.cfg = cfg;
        try {
            // The rule class needs a public no-arg constructor; the cast is inside the try, so a
            // class of the wrong type is also wrapped into MsgFrameClientException.
            this.destinationRule = (IDestinationRule) Class.forName(cfg.getRuleClass()).newInstance();
        } catch (Exception e) {
            throw new MsgFrameClientException("目的地规则类配置不正确：" + cfg.getRuleClass(), e);
        }
        for (String clusterName : cfg.getClusterArray()) {
            // An unknown cluster name throws from findClusterCfg and aborts construction of the
            // whole subject.
            ClusterModel cluster = new ClusterModel(this, findClusterCfg(clusterName));
            // 加载时没有可用broker的集群不参与路由，broker连上后经handleReconnect加入
            if (cluster.hasBrokers()) {
                handleReconnect(cluster);
            }
        }
    }

    private Clusters.Cluster findClusterCfg(String clusterName) throws MsgFrameClientException {
        // Exact-name linear scan of the container configuration; it relies on ContainerModel
        // having assigned cfg before subjects are built.
        for (Clusters.Cluster cluster : ContainerModel.getCfg().getClusters().getClusterArray()) {
            if (cluster.getName().equals(clusterName)) {
                return cluster;
            }
        }
        throw new MsgFrameClientException(this + "找不到集群配置：" + clusterName);
    }

    public String getSubject() {
        return cfg.getName();
    }

    public Destination getCfg() {
        return cfg;
    }

    /**
     * Returns the same object as getCfg.
     */
    public Destination getDestination() {
        return cfg;
    }

    public List<ClusterModel> getClusters() {
        return clusters;
    }

    @SuppressWarnings("rawtypes")
    public IDestinationRule getDestinationRule() {
        return destinationRule;
    }

    public ContainerModel getParentModel() {
        return parentModel;
    }

    /**
     * 集群下已没有可用broker，不再参与路由
     */
    @Override
    protected void handleDisconnection(IMsgframeModel model) {
        // Removal uses equals, so a model that is not listed is ignored.
        clusters.remove(model);
    }

    @Override
    protected void handleReconnect(IMsgframeModel model) {
        // The contains check keeps a cluster from being listed twice when reconnects repeat; the
        // cast means only ClusterModel instances may be passed.
        if (!clusters.contains(model)) {
            clusters.add((ClusterModel) model);
        }
    }

    @Override
    public String toString() {
        return "[主题]" + cfg.getName();
    }
}
