package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

public interface IMsgForConsumer {

    public void pullSubscribe(String tag, Subscribes.Subscribe sub, String... subexpressionforjms);

    public void pushSubscribe(String tag, Subscribes.Subscribe sub, String... subexpressionforjms);

    public void pullSubscribe(String tag, Subscribes.Subscribe sub, @SuppressWarnings("rawtypes") IConsumerProcessor... processor);

    public void pushSubscribe(String tag, Subscribes.Subscribe sub, @SuppressWarnings("rawtypes") IConsumerProcessor... processor);
    
    public void unsubscribe(String subject, String subexpressionforjms) throws MsgFrameClientException;
    
}
