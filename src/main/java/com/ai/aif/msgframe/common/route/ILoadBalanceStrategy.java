/*
 * Contract for choosing the producer that sends a message within a subject, with a
 * strategy-specific extra argument steering the choice.
 */
package com.ai.aif.msgframe.common.route;

import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;

public interface ILoadBalanceStrategy<T> {

    public ProducerModel routeProducer(SubjectModel subjectModel, MsgFMessage message, T objExt) throws MsgFrameClientException;
}
