/*
 * Mutable holder for one center's name and its parsed configuration sections: global, producer,
 * destinations, subscriptions, centers, clusters and persistence. It does no validation or
 * copying; each getter returns the reference last passed to the matching setter.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.asiainfo.msgframe.Centers;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Destinations;
import com.asiainfo.msgframe.GlobalCfg;
import com.asiainfo.msgframe.Persistence;
import com.asiainfo.msgframe.ProducerCfg;
import com.asiainfo.msgframe.Subscribes;

/**
 * With no declared constructor, instances start with every field null and are filled through the
 * setters in any order.
 */
public class CenterCfg {
	private String centerName;
	private GlobalCfg globalCfg;
	private ProducerCfg producerCfg;
	private Destinations destinations;
	private Subscribes subscribes;
	private Centers centers;
	private Clusters clusters;
	private Persistence persistence;
	
	
	public String getCenterName() {
		return centerName;
	}
	/**
	 * Accepts null and overwrites any earlier value without checks, like every setter here.
	 */
	public void setCenterName(String centerName) {
		this.centerName = centerName;
	}
	public GlobalCfg getGlobalCfg() {
		return globalCfg;
	}
	public void setGlobalCfg(GlobalCfg globalCfg) {
		this.globalCfg = globalCfg;
	}
	public ProducerCfg getProducerCfg() {
		return producerCfg;
	}
	public void setProducerCfg(ProducerCfg producerCfg) {
		this.producerCfg = producerCfg;
	}
	public Destinations getDestinations() {
		return destinations;
	}
	public void setDestinations(Destinations destinations) {
		this.destinations = destinations;
	}
	public Subscribes getSubscribes() {
		return subscribes;
	}
	public void setSubscribes(Subscribes subscribes) {
		this.subscribes = subscribes;
	}
	public Centers getCenters() {
		return centers;
	}
	public void setCenters(Centers centers) {
		this.centers = centers;
	}
	public Clusters getClusters() {
		return clusters;
	}
	public void setClusters(Clusters clusters) {
		this.clusters = clusters;
	}
	public Persistence getPersistence() {
		return persistence;
	}
	public void setPersistence(Persistence persistence) {
		this.persistence = persistence;
	}
	
	
	
}
