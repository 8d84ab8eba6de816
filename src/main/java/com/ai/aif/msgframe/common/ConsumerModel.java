/*
 * Consumer-side model that combines the subscription calls, model info and the framework model
 * type, and adds receive, which returns one Serializable for a tag given a default cache size.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.IMsgframeModel;

import java.io.Serializable;

public interface ConsumerModel extends IMsgForConsumer, IModelInfo, IMsgframeModel {
    
    Serializable receive(String tag, int defaultCacheSize) throws MsgFrameClientException, ConsumerException;
    
}
