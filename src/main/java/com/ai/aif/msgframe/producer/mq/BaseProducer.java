/*
 * Common base for the per-MQ producers. It holds the producer model, exposes its url, real queue
 * and cluster name, and runs the send hooks shared by every producer. The hooks are loaded once,
 * in a static block, from the send injection class names in the global configuration. That block
 * runs on first use of the class, so if ContainerModel has not loaded the configuration by then,
 * the list stays empty for the life of the class.
 */
package com.ai.aif.msgframe.producer.mq;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ai.aif.msgframe.common.hook.ISendMessageHook;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;

/**
 * 生产者基类：持有生产者模型，执行配置的发送钩子
 */
public abstract class BaseProducer<T extends BaseModelInfo> {
    private static final Logger LOG = LoggerFactory.getLogger(BaseProducer.class);

    /**
     * Filled only during class initialization and only read afterwards.
     */
    private static final List<ISendMessageHook> sendMessageHookList = new ArrayList<ISendMessageHook>();

    static {
        //注入加载实现ISendMessageHook接口的类
        if (null != ContainerModel.getCfg() && null != ContainerModel.getCfg().getGlobalCfg()) {
            for (String className : ContainerModel.getCfg().getGlobalCfg().getSendInjectionArray()) {
                try {
                    // Each hook class needs a public no-arg constructor; a failing class is logged
                    // and skipped, and the remaining ones still load.
                    sendMessageHookList.add((ISendMessageHook) Class.forName(className).newInstance());
                } catch (Exception e) {
                    LOG.error("发送端注入实现类" + className + "配置不正确，请检查配置", e);
                }
            }
        }
    }

    private final T modelInfo;

    public BaseProducer(T modelInfo) {
        this.modelInfo = modelInfo;
    }

    public T getModelInfo() {
        return modelInfo;
    }

    public String getUrl() {
        return modelInfo.getUrl();
    }

    public String getRealQueue() {
        return modelInfo.getRealQueue();
    }

    public String getClusterName() {
        return modelInfo.getClusterName();
    }

    /**
     * Lets senders skip building a context when no hooks are configured.
     */
    public boolean hasSendMessageHook() {
        return !sendMessageHookList.isEmpty();
    }

    /**
     * Hooks run in configuration order; an exception from one is logged and the rest still run, so
     * a hook cannot abort the send.
     */
    public void executeSendMessageHookBefore(SendMsgContext context) {
        for (ISendMessageHook hook : sendMessageHookList) {
            try {
                hook.sendMessageBefore(context);
            } catch (Exception e) {
                LOG.error("sendHookBefore执行异常：{}", hook, e);
            }
        }
    }

    public void executeSendMessageHookAfter(SendMsgContext context) {
        for (ISendMessageHook hook : sendMessageHookList) {
            try {
                hook.sendMessageAfter(context);
            } catch (Exception e) {
                LOG.error("sendHookAfter执行异常：{}", hook, e);
            }
        }
    }
}
