/*
 * Implements the consumer exception persistence hook by logging only: the failed message, its
 * center name and topic go into one error entry, with the exception passed last so SLF4J prints
 * its stack trace.
 */
package com.ai.aif.msgframe.consumer.ex;

import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消费者异常处理实现类，仅记录错误日志
 */
public class ConsumerExceptionHandle implements  IExceptionPersitence  {

	private static final Logger log = LoggerFactory.getLogger(ConsumerExceptionHandle.class);
	
	@Override
	public void processException(MsgFMessage message, String centerName,String topic,Exception ex) throws Exception {
		log.error("消费消息发生错误,错误消息：message={},centerName={},topic={}",message,centerName,topic,ex);
	}

	
}
