/*
 * Runs received messages through consumer processors, wrapping each run with route filling, hooks,
 * error handling and an optional reply. Both processMsg overloads follow one flow: reject a null
 * message, stamp route fields from the broker model chain through fillRoute, call the processors
 * in order with before and after hooks around each, then send a reply if the message asks for one.
 * Any exception jumps to a single catch block. That block passes the message to the configured
 * exception persistence class, reports a failed hook and sends a reply carrying the exception
 * text.
 */
package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.ConsumeMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.ReceiveMsgFObjectMessage;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理消息具体实现模型
 * 核心实现消息的Center/Cluster/destination填充
 */
public abstract class AConsumerProviderModel extends BaseModelInfo implements ConsumerModel{
	private static final Logger log = LoggerFactory.getLogger(AConsumerProviderModel.class);

	public AConsumerProviderModel(BrokerModel broker,DestinationInfo bo) {
		super(broker, bo);
	}
	
	/**
	 * Resolves each class name to a cached processor instance. It returns null when the processors
	 * and the reply succeed, and Boolean.FALSE after any exception. For example, with two names
	 * where the second processor throws, the first runs with success hooks, the second gets only
	 * its before-hook, and then the catch block reports failure.
	 */
	public Object processMsg(MsgFMessage msg,String consumerId,String consumerGroup,String... subclass){
		Object result = null;
		long startTime = 0;
		try{
			if (msg == null) {
				// A null message cannot be routed, so it goes straight to the catch block, which
				// then skips the reply because msg is null.
				throw new MsgFrameClientException("消息序反列化失败");
			}
			fillRoute(msg);
			
			IConsumerProcessor processor = null;
			
			log.debug("开始消费消息，消息：" + msg);
			// The loop stops at the first processor that throws, so later processors never see the
			// message; an empty array goes straight to the reply step.
			for (String className : subclass){	
				if(this.hasConsumeMessageHook()){
					this.executeHookBefore(msg,consumerId,consumerGroup);
					startTime = System.currentTimeMillis();
				}
				processor = (IConsumerProcessor) ObjectInstanceLoaderHelper.getCacheObjectByClassName(className);
				processor.process(msg);
				
				if(this.hasConsumeMessageHook()){
					// Inside the try, result is still null at this point, so this test passes and
					// the after-hook reports success; failures are reported from the catch block
					// instead.
					if (null == result || !(result instanceof Boolean) || (Boolean) result)
					{	//执行成功
						this.executeHookAfter(msg, true, startTime , consumerId,consumerGroup);
					}else{
						//执行失败
						this.executeHookAfter(msg, false, startTime ,consumerId, consumerGroup);
					}
				}
			}

			//消息需要返回时，处理后发送反馈消息
			if(msg.isNeedReturn()) {
				log.debug("消息需要返回：" + msg);
				// The reply producer is found from the filter tag and the header index parsed with
				// Integer.valueOf. A missing or non-numeric index throws and sends the flow into
				// the catch block, and so does a failed replySend.
				ProducerModel producer = this.findProducer(msg.getFilterTag(),Integer.valueOf(msg.getHeaderAttribute(MsgFMessage.HEADER_INDEX)));
				MsgFMessage returnMsg = new ReceiveMsgFObjectMessage();
				returnMsg.setMsgId(msg.getMsgId());
				producer.getNormalProducer().replySend(returnMsg);
			}
		}catch(Exception e){
			result = Boolean.FALSE;
			log.error("处理消息失败,处理上下文信息：" + this,e);
			// The configured exception class runs before the failure hook and the error reply;
			// processException logs and swallows its own errors, so those steps still run.
			this.processException(msg,e);
			try{
				if(this.hasConsumeMessageHook()){
					this.executeHookAfter(msg, false, startTime ,consumerId, consumerGroup);
				}
				if(msg != null && msg.isNeedReturn()) {
					ProducerModel producer = this.findProducer(msg.getFilterTag(),Integer.valueOf(msg.getHeaderAttribute(MsgFMessage.HEADER_INDEX)));
					MsgFMessage returnMsg  = new ReceiveMsgFObjectMessage(e.getMessage());
					returnMsg.setMsgId(msg.getMsgId());
					try{
						producer.getNormalProducer().replySend(returnMsg);
					}catch (Exception e1) {
						log.error("回调消息发送失败",e1);
					}
				}
			}catch(Exception e1){
				log.error("回调消息发送失败",e1);
			}
		}
		return result;
	}
	
	/**
	 * Same flow as the class-name variant, but the processors are given directly.
	 */
	public Object processMsg(MsgFMessage msg,String consumerId,String consumerGroup,IConsumerProcessor ... subclass){
		Object result = null;
		long startTime = 0;
		try{
			if (msg == null) {
				throw new MsgFrameClientException("消息序反列化失败");
			}
			fillRoute(msg);
			
			log.debug("开始消费消息，消息：" + msg);
			// Processor instances are used as given, with no class-name lookup; a null element
			// throws a NullPointerException that the catch block treats like any processing
			// failure.
			for (IConsumerProcessor processor : subclass){	
				if(this.hasConsumeMessageHook()){
					this.executeHookBefore(msg,consumerId,consumerGroup);
					startTime = System.currentTimeMillis();
				}
				processor.process(msg);
				
				if(this.hasConsumeMessageHook()){
					if (null == result || !(result instanceof Boolean) || (Boolean) result)
					{	//执行成功
						this.executeHookAfter(msg, true, startTime , consumerId,consumerGroup);
					}else{
						//执行失败
						this.executeHookAfter(msg, false, startTime ,consumerId, consumerGroup);
					}
				}
			}

			//消息需要返回时，处理后发送反馈消息
			if(msg.isNeedReturn()) {
				log.debug("消息需要返回：" + msg);
				ProducerModel producer = this.findProducer(msg.getFilterTag(),Integer.valueOf(msg.getHeaderAttribute(MsgFMessage.HEADER_INDEX)));
				MsgFMessage returnMsg = new ReceiveMsgFObjectMessage();
				returnMsg.setMsgId(msg.getMsgId());
				producer.getNormalProducer().replySend(returnMsg);
			}
		}catch(Exception e){
			result = Boolean.FALSE;
			log.error("处理消息失败,处理上下文信息：" + this,e);
			this.processException(msg,e);
			try{
				if(this.hasConsumeMessageHook()){
					this.executeHookAfter(msg, false, startTime ,consumerId, consumerGroup);
				}
				if(msg != null && msg.isNeedReturn()) {
					ProducerModel producer = this.findProducer(msg.getFilterTag(),Integer.valueOf(msg.getHeaderAttribute(MsgFMessage.HEADER_INDEX)));
					MsgFMessage returnMsg  = new ReceiveMsgFObjectMessage(e.getMessage());
					returnMsg.setMsgId(msg.getMsgId());
					try{
						producer.getNormalProducer().replySend(returnMsg);
					}catch (Exception e1) {
						log.error("回调消息发送失败", e1);
					}
				}
			}catch(Exception e1){
				log.error("回调消息发送失败", e1);
			}
		}
		return result;
	}
	
	/**
	 * Stamps routing data onto the message before processing. The global center comes from the
	 * container config and the center from the subject model two levels above the broker. The
	 * cluster, real queue, destination and tag come from this model.
	 */
	private void fillRoute(MsgFMessage msg) {
		SubjectModel subjectModel = this.getBroker().getParentModel().getParentModel();
		msg.setGlobalCenter(ContainerModel.getCfg().getName());
		msg.setCenter(subjectModel.getCfg().getBelong());
		msg.setCluster(this.getClusterName());
		//实际队列
		msg.setRealQueueName(this.getRealQueue());
		msg.setDestination(this.getSubject());
		msg.setTag(this.getTag());
	}

	/**
	 * Builds the hook context with cluster and queue, sets consumer group and id only when they
	 * are non-null, then passes the context to the inherited executeHookBefore overload.
	 */
	private void executeHookBefore(MsgFMessage msg,String consumerId,String consumerGroup) throws Exception{
		ConsumeMsgContext consumeMsgContext = new ConsumeMsgContext();
		consumeMsgContext.setMessage(msg);
		consumeMsgContext.setClusterName(this.getClusterName());
		if (consumerGroup != null){
			consumeMsgContext.setConsumerGroup(consumerGroup);
		}
		if (consumerId != null){
			consumeMsgContext.setConsumerId(consumerId);
		}
		consumeMsgContext.setQueue(this.getRealQueue());
		executeHookBefore(consumeMsgContext);	
	}
	
	/**
	 * The context carries only cost, message, queue and success flag; the cost is the time since
	 * startTime, e.g. a start at 1000 ms and this call at 1250 ms gives 250 ms.
	 */
	private void executeHookAfter(MsgFMessage msg,boolean success,long startTime,String consumerId, String consumerGroup) throws Exception{
		ConsumeMsgContext consumeMsgContext = new ConsumeMsgContext();
		consumeMsgContext.setCostTime(System.currentTimeMillis() - startTime);
		consumeMsgContext.setMessage(msg);
		consumeMsgContext.setQueue(this.getRealQueue());
		consumeMsgContext.setSuccess(success);
		executeHookAfter(consumeMsgContext);
	}
	
	/**
	 * 异常处理，调用系统配置的异常处理类。
	 * 
	 */
	private void processException(MsgFMessage msg,Exception e) {
		// The class name is read from the persistence config on each call, while the instance
		// comes from the loader's cache; any exception here, such as a bad class name, is logged
		// and swallowed.
		String className = ContainerModel.getCfg().getPersistence().getExceptionPersistence().getConsumerExceptionClass();
		try {
			IExceptionPersitence exceptionPersitence = (IExceptionPersitence) ObjectInstanceLoaderHelper.getCacheObjectByClassName(className);
			log.error("开始调用错误处理接口，消息对象 "+ msg +" 接口名称" +className);
			// The center name is looked up by subject in the container's destination registry, not
			// taken from the broker chain that fillRoute uses.
			String subject = getSubject();
			SubjectModel subjectModel = ContainerModel.getInstance().findDestination(subject);
			String centerName = subjectModel.getDestination().getBelong();
			exceptionPersitence.processException(msg, centerName,subject,e);
		} catch (Exception e1) {
			log.error("异常处理类配置错误，类名：" + className,e1);
		}
	}
}
