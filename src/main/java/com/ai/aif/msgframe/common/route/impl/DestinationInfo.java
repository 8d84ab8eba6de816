/*
 * Names one destination of a subject by subject name, tag and index, and renders that name as a
 * string.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.util.StringUtils;

public class DestinationInfo {

    private String subjectName;
    private String tag;
    private int index;

    private SubjectModel model;

    public DestinationInfo(SubjectModel model,String tag, int index) {
        this.model=model;
        this.subjectName = model.getCfg().getName();
        this.tag = StringUtils.isEmpty(tag) ? "*" : tag;
        this.index = index;
    }

    /**
     * Leaves model null and index 0; isQueueType reads the model, so it needs the first
     * constructor.
     */
    public DestinationInfo(String subjectName, String tag) {
        this.subjectName = subjectName;
        this.tag = StringUtils.isEmpty(tag) ? "*" : tag;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getTag() {
        return tag;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The tag appears only when it is not '*' or blank: tag north with index 2 gives
     * subject_north_2, tag '*' gives subject_2.
     */
    @Override
    public String toString() {
        if (!StringUtils.isBlank(tag) && !"*".equals(tag)) {
            return subjectName + "_" + tag + "_" + index;
        } else {
            return subjectName + "_" + index;
        }
    }

    public SubjectModel getModel() {
        return model;
    }

    /**
     * True when the subject's config element is named 'queue'.
     */
    public boolean isQueueType(){
        return "queue".equals(this.getModel().getCfg().getDomNode().getNodeName());
    }
}
