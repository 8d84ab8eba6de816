/*
 * Producer-side model that exposes model info and hands out either a normal or a transactional
 * producer.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.model.IMsgframeModel;

public interface ProducerModel extends IModelInfo, IMsgframeModel {

    IMsgForNormalProducer getNormalProducer() throws Exception;

    IMsgForTxProducerInner getTxProducer() throws Exception;

}
