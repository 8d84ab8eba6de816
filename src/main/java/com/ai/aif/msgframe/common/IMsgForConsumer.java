/*
 * Subscription contract for consumers. Pull and push each come in two forms: one names handlers by
 * class-name strings, the other takes IConsumerProcessor instances. Every form is keyed by a tag
 * and a Subscribe entry. unsubscribe takes a subject and tags and may throw
 * MsgFrameClientException.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

public interface IMsgForConsumer {

    public void pullSubscribe(String tag, Subscribes.Subscribe sub, String... subclass);

    public void pushSubscribe(String tag, Subscribes.Subscribe sub, String... subclass);

    public void pullSubscribe(String tag, Subscribes.Subscribe sub, @SuppressWarnings("rawtypes") IConsumerProcessor... processor);

    public void pushSubscribe(String tag, Subscribes.Subscribe sub, @SuppressWarnings("rawtypes") IConsumerProcessor... processor);
    
    public void unsubscribe(String subject, String tags) throws MsgFrameClientException;
    
}
