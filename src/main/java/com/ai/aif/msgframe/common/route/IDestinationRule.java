/*
 * Contract for a subject's routing rule: building the subject's list of destinations, and
 * narrowing a list of producer or consumer models to those whose tag fits a message.
 */
package com.ai.aif.msgframe.common.route;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

import java.util.List;

public interface IDestinationRule<T extends BaseModelInfo> {
    /**
     * 创建destinatintion对象
     *
     * @param model
     * @return
     */
    public List<DestinationInfo> makeDestinations(SubjectModel model) throws MsgFrameClientException;

    /**
     * 根据标签找出满足条件的对象
     * @param producerList
     * @param msg
     * @return
     * @throws MsgFrameClientException
     */
    public List<T> doFilter(List<T> producerList, MsgFMessage msg) throws MsgFrameClientException;
}
