/*
 * Shared tag filter for destination rules; subclasses supply only how destinations are built.
 */
package com.ai.aif.msgframe.common.route;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.BaseModelInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class ADestinationRule implements IDestinationRule<BaseModelInfo> {
    /**
     * 将接收到的消息进行队列分发
     * @param producerList 待接收消息需要进行的队列
     * @param msg 接收消息内容
     * @return
     */
    @Override
    public List<BaseModelInfo> doFilter(List<BaseModelInfo> producerList, MsgFMessage msg) throws
            MsgFrameClientException {
        // A model is kept when its tag equals the message's filter tag, or when the message tag is
        // '*'; e.g. tag 'A' over models tagged 'A', 'B', '*' keeps only 'A'. No match throws.
        String tag = msg.getFilterTag();
        List list = new ArrayList();
        for (BaseModelInfo obj : producerList) {
            if (obj.getTag().equals(tag) || tag.equals("*")) {
                list.add(obj);
            }
        }
        if (list.isEmpty()) {
            throw new MsgFrameClientException("消息找不到过滤条件" + tag);
        }
        return list;
    }
}
