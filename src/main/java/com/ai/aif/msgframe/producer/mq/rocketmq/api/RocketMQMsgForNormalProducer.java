/*
 * Sends messages for one RocketMQ destination through a DefaultMQProducer fetched from the shared
 * RocketMQResources cache by this producer's model. send covers synchronous, one-way and
 * callback-based asynchronous delivery. sendOrderMsg sends every message with the same key to the
 * same queue, and replySend posts to the destination topic with a "_reply" suffix. When send hooks
 * are registered, they receive a context before the send and success or the failure afterwards.
 * Each RocketMQ client, remoting, broker or interruption failure is rethrown as RemoteException
 * carrying the model info.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQProducerModel;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @ClassName: RocketMQMsgForNormalProducer 
 */
public class RocketMQMsgForNormalProducer extends BaseProducer<RocketMQProducerModel>
implements IMsgForNormalProducer
{

	
	/**
	 * The model supplies the destination, URL and cache key used by every send.
	 */
	public RocketMQMsgForNormalProducer(RocketMQProducerModel modelInfo) {
		super(modelInfo);
	}

	private static final Logger log = LoggerFactory.getLogger(RocketMQMsgForNormalProducer.class);
	
	/**
	 * One cache instance is shared by every producer of this class, so underlying RocketMQ
	 * producers are reused rather than created per send.
	 */
	private static final RocketMQResources RESOURCES = RocketMQResources.getInstance();
	
	@Override
	public void send(final MsgFMessage message, CompletionListener completionListener) throws MsgFrameClientException, RemoteException 
	{
		

		// The context stays null when no hook is registered, and every later use of it is guarded
		// by hasSendMessageHook.
		SendMsgContext  context = null;
		try
		{
			//路由
			Message rmsg = MessageCovertUtil.transRocketMQMessage(this.getModelInfo().getDestinationInfo(), message);
			
			// 获取一个生产者
			DefaultMQProducer defaultMQProducer = RESOURCES.getProducerByCache(getModelInfo());
			
			// The before-hook runs only after the message is converted and a producer is obtained,
			// and it records the URL and queue.
			if(this.hasSendMessageHook())
			{
				context = new SendMsgContext();
				context.setBrokerAddr(this.getUrl());
				context.setMsg(message);
				context.setProducer(this);
				context.setQueue(this.getRealQueue());
				this.executeSendMessageHookBefore(context);
			}
			
			// A null listener selects the synchronous path; with mode ONEWAY the message is sent
			// without waiting for a broker reply, and the early return skips the after-hook.
			if(null ==  completionListener )
			{
				if(StringUtils.isNotBlank(message.getSendMode())
						&& SendMode.ONEWAY.getValue().equals(message.getSendMode()))
				{
					defaultMQProducer.sendOneway(rmsg);
					return;
				}else
				{
					// Blocks until the broker returns a result, which is only used for the debug
					// log.
					SendResult sendResult = defaultMQProducer.send(rmsg);
					if(log.isDebugEnabled())
					{
						log.debug("开始发送消息，消息路由信息，消息信息"+message+"--->"+this.getModelInfo()+",OffsetMsgId="+sendResult.getOffsetMsgId()+",queueI"+sendResult.getMessageQueue().getQueueId()
								+",Topic="+sendResult.getMessageQueue().getTopic()+",brokerName="+sendResult.getMessageQueue().getBrokerName());
					}
				}
				
			}else
			{
				// The asynchronous send returns at once; the after-hook below then marks success
				// only for handing off the message, and the real outcome arrives through the
				// listener.
				defaultMQProducer.send(rmsg, new SendCallback() {
					
					@Override
					public void onSuccess(SendResult sendResult) 
					{
						//回调的时候，只有rocketmq的结果给到业务方
						message.setHeaderAttribute("RocketMQ_SendResult", sendResult.toString());
						// Before notifying, the SendResult text is stored in the message header
						// "RocketMQ_SendResult", which is the only RocketMQ result the listener
						// sees.
						completionListener.onCompletion(message);
					}
					
					@Override
					public void onException(Throwable e) 
					{
						// Throwables that are not Exceptions, such as Errors, are replaced by a
						// generic exception, so the listener does not receive the original.
						if(e instanceof Exception)
						{
							completionListener.onException(message, (Exception)e);
						}else
						{
							completionListener.onException(message, new Exception("unknown Exception"));
						}
					}
				});
			}
	
			if(this.hasSendMessageHook())
			{
				context.setSendSucess(true);
				this.executeSendMessageHookAfter(context);
			}
		}
		catch (MQClientException e) 
		{
			// In each catch, the hook context records the failure before the exception is wrapped
			// as RemoteException with the model info.
			if(this.hasSendMessageHook())
			{
				context.setSendSucess(false);
				context.setException(e);
				this.executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+this.getModelInfo(),e);
		} catch (RemotingException e) 
		{
			if(this.hasSendMessageHook())
			{
				context.setSendSucess(false);
				context.setException(e);
				this.executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+this.getModelInfo(),e);
		} catch (MQBrokerException e) {
			if(this.hasSendMessageHook())
			{
				context.setSendSucess(false);
				context.setException(e);
				this.executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+this.getModelInfo(),e);
		} catch (InterruptedException e) {
			if(this.hasSendMessageHook())
			{
				context.setSendSucess(false);
				context.setException(e);
				this.executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+this.getModelInfo(),e);
		}
	}
	
	@Override
	public void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException 
	{
		//路由
		Message rmsg = MessageCovertUtil.transRocketMQMessage(this.getModelInfo().getDestinationInfo(), message);
		try 
		{
			// The reply goes to the destination topic plus "_reply"; for example, "orders" becomes
			// "orders_reply". No hooks run on this path.
			rmsg.setTopic(rmsg.getTopic() +"_reply");	
			RESOURCES.getProducerByCache(getModelInfo()).send(rmsg);
		} catch (Exception e) 
		{
			// Any failure here, including a failure to get a producer, is wrapped as
			// RemoteException naming the model.
			throw new RemoteException("发送消息异常，异常节点信息："+getModelInfo().toString(), e);
		} 
	}

	@Override
	public void sendOrderMsg(final MsgFMessage message,String key) throws MsgFrameClientException, RemoteException 
	{
		
		SendMsgContext  context = null;
		try
		{
			if(this.hasSendMessageHook())
			{
				context = new SendMsgContext();
				context.setBrokerAddr(this.getUrl());
				context.setMsg(message);
				context.setProducer(this);
				context.setQueue(this.getRealQueue());
				this.executeSendMessageHookBefore(context);
			}
			
			// The key's hash picks the queue, so equal keys reach the same queue while the queue
			// count stays unchanged; a null key throws NullPointerException before anything is
			// sent.
			int keyHashCode = Math.abs(key.intern().hashCode());
			//路由
			Message rmsg = MessageCovertUtil.transRocketMQMessage(this.getModelInfo().getDestinationInfo(), message);
			
			SendResult sr =  RESOURCES.getProducerByCache(getModelInfo())
			.send(rmsg, new MessageQueueSelector() {
				
				@Override
				public MessageQueue select(List<MessageQueue> mqs, Message rmsg,
						Object param) 
				{
					// param is the boxed keyHashCode passed as the last send argument; for
					// example, a hash of 7 with 4 queues gives index 3, and Integer.MIN_VALUE with
					// 3 queues gives -2, which becomes index 2.
					Integer id = (Integer) param;
					// Math.abs(Integer.MIN_VALUE) stays negative, so normalize the remainder
					int index = Math.abs(id%mqs.size());
					return mqs.get(index);
				}
			}, keyHashCode);
			
			// The SendResult of the ordered send is used only for this debug log.
			if(log.isDebugEnabled())
			{
				log.debug("开始发送消息，消息路由信息，消息信息"+message+"--->"+this.getModelInfo()+",OffsetMsgId="+sr.getOffsetMsgId()+",queueI"+sr.getMessageQueue().getQueueId()
						+",Topic="+sr.getMessageQueue().getTopic()+",brokerName="+sr.getMessageQueue().getBrokerName());
			}
			if(this.hasSendMessageHook())
			{
				context.setSendSucess(true);
				this.executeSendMessageHookAfter(context);
			}
		}
		catch (MQClientException e) 
		{
			if(this.hasSendMessageHook())
			{
				context.setSendSucess(false);
				context.setException(e);
				this.executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+this.getModelInfo(),e);
		} catch (RemotingException e) 
		{
			if(this.hasSendMessageHook())
			{
				context.setSendSucess(false);
				context.setException(e);
				this.executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+this.getModelInfo(),e);
		} catch (MQBrokerException e) {
			if(this.hasSendMessageHook())
			{
				context.setSendSucess(false);
				context.setException(e);
				this.executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+this.getModelInfo(),e);
		} catch (InterruptedException e) {
			if(this.hasSendMessageHook())
			{
				context.setSendSucess(false);
				context.setException(e);
				this.executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+this.getModelInfo(),e);
		}
	
	}
	

}
