/*
 * Builds destinations from the subject's configured count alone, each untagged.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ADestinationRule;

import java.util.ArrayList;
import java.util.List;

public class DefaultDestinationRule extends ADestinationRule {
    /**
     * 默认情况下 根据消息队列编号生成 消息队列列表
     *
     * @param model
     * @return
     */
    @Override
    public List<DestinationInfo> makeDestinations(SubjectModel model) {
        List<DestinationInfo> list = new ArrayList();
        // Indices are 1-based with tag '*': a count of 3 gives subject_1, subject_2, subject_3,
        // and zero gives an empty list. A new list is built on each call.
        for (int i = 0; i < model.getDestination().getNumber(); i++) {
            DestinationInfo bo = new DestinationInfo(model,null, i + 1);
            list.add(bo);
        }
        return list;
    }
}
