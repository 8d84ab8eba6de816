/*
 * Gives consumer APIs a ConsumerModel view backed by the provider model passed to the constructor;
 * the final getters read through to that model on every call and cache nothing here.
 */
package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.ConsumerModel;

/**
 * 消费者模型抽象类
 * 属性委托给{@code AConsumerProviderModel}获取
 */
public abstract class AConsumerAPI<T extends AConsumerProviderModel> implements ConsumerModel{
	private T model;
	public AConsumerAPI(T model){
		this.model = model;
	}
	
	public final String getSubject(){
		return model.getSubject();
	}
	
	public final String getClusterName(){
		return model.getClusterName();
	}
	
	public final String getTag(){
		return model.getTag();
	}

	public final int getIndex(){
		return model.getIndex();
	}
	
	public final String getUrl(){
		return model.getUrl();
	}
	
	protected T getAConsumerProviderModel(){
		return model;
	}
}
