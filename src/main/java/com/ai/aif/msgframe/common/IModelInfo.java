/*
 * Read-only view of a model's subject, cluster, tag, index, URL, queue, queue type and size
 * limits.
 */
package com.ai.aif.msgframe.common;

public interface IModelInfo {
    String getSubject();

    String getClusterName();

    String getTag();

    int getIndex();

    String getUrl();

    String getRealQueue();

    boolean isQueueType();

    int getCompressMsgBodyOverHowmuch();

    int getMaxMessageSize();
}
