/*
 * Shared base for per-destination connection info: the constructor copies the cluster name, broker
 * url, credentials and size limits from a broker and a destination, and the getters answer either
 * from those copies or by asking the destination and broker directly. A class-wide list of consume
 * hooks, built once at class load from configured class names, is run around consumption by
 * executeHookBefore and executeHookAfter. Hook failures are logged and swallowed, except
 * duplicate-key database errors, which are rethrown.
 */
package com.ai.aif.msgframe.common.model;

import com.ai.aif.msgframe.common.IModelInfo;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.ConsumeMsgContext;
import com.ai.aif.msgframe.common.hook.IConsumeMessageHook;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseModelInfo implements IModelInfo {

    private static final Logger LOG = LoggerFactory.getLogger(BaseModelInfo.class);


    private String clusterName;

    private String url;

    private String user;

    private String password;

    private DestinationInfo bo;

    private BrokerModel broker;

    private int compressMsgBodyOverHowmuch;

    private int maxMessageSize;

    /**
     * Shared by every instance and filled only in the static block, so changing the configured
     * hook classes takes effect only when the class is loaded again.
     */
    private static final List<IConsumeMessageHook> consumeMessageHookList;

    static {
        consumeMessageHookList = new ArrayList<>();

        //注入加载实现IConsumeMessageHook接口的类
        if (null != ContainerModel.getCfg().getGlobalCfg()) {
            String[] consInjectArray = ContainerModel.getCfg().getGlobalCfg().getConsInjectionArray();
            if (null != consInjectArray && consInjectArray.length > 0) {
                for (String className : consInjectArray) {
                    try {
                        // Needs a class with an accessible no-arg constructor; a failure to load,
                        // create or cast to IConsumeMessageHook is logged and that name is
                        // skipped, so one bad entry does not stop the others or class loading.
                        consumeMessageHookList.add((IConsumeMessageHook) Class.forName(className).newInstance());
                    } catch (Exception e) {
                        LOG.error("消费端注入实现类" + className + "配置不正确，请检查配置", e);
                    }
                }
            }
        }
    }

    public BaseModelInfo(BrokerModel broker, DestinationInfo bo) {
        this.broker = broker;
        this.clusterName = broker.getParentModel().getCfg().getName();
        this.url = broker.getUrl();
        this.bo = bo;

        // Config sizes are multiplied by 1024, so for example a compress size of 4 becomes 4096.
        this.compressMsgBodyOverHowmuch = bo.getModel().getCfg().getCompressSize() * 1024;
        this.maxMessageSize = bo.getModel().getCfg().getMaxMsgSize() * 1024;

        this.user = broker.getUser();
        this.password = broker.getPassword();
    }

    public boolean hasConsumeMessageHook() {
        return !consumeMessageHookList.isEmpty();
    }

    public void executeHookBefore(ConsumeMsgContext context) throws Exception {
        // Hooks run in list order, and a failing hook does not stop the ones after it.
        if (!consumeMessageHookList.isEmpty()) {
            for (IConsumeMessageHook hook : consumeMessageHookList) {
                try {
                    hook.consumeMessageBefore(context);
                } catch (Exception e) {
                    LOG.error("hookBefore执行异常：{}", hook, e);
                    // Only a SQLException whose message contains the Oracle unique-constraint text
                    // or a duplicate on key 'PRIMARY' is rethrown, which also skips the remaining
                    // hooks and lets a duplicate insert reach the consumer.
                    if (e instanceof SQLException) {
                        if (StringUtils.isNotBlank(e.getMessage()) && (e.getMessage().contains("ORA-00001: 违反唯一约束条件") || e.getMessage().contains("for key 'PRIMARY'"))) {
                            throw e;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same error rules as executeHookBefore, but calls consumeMessageAfter on each hook.
     */
    public void executeHookAfter(ConsumeMsgContext context) throws Exception {
        if (!consumeMessageHookList.isEmpty()) {
            for (IConsumeMessageHook hook : consumeMessageHookList) {
                try {
                    hook.consumeMessageAfter(context);
                } catch (Exception e) {
                    LOG.error("hookAfter执行异常：{}", hook, e);
                    if (e instanceof SQLException) {
                        if (StringUtils.isNotBlank(e.getMessage()) && (e.getMessage().contains("ORA-00001: 违反唯一约束条件") || e.getMessage().contains("for key 'PRIMARY'"))) {
                            throw e;
                        }
                    }
                }
            }
        }
    }


    @Override
    public String getClusterName() {
        return this.clusterName;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public String getRealQueue() {
        // The physical queue name is the destination's toString text, which toString below also
        // prints.
        return this.bo.toString();
    }

    @Override
    public int getCompressMsgBodyOverHowmuch() {
        return this.compressMsgBodyOverHowmuch;
    }

    @Override
    public int getMaxMessageSize() {
        return this.maxMessageSize;
    }


    @Override
    public boolean isQueueType() {
        return this.bo.isQueueType();
    }

    @Override
    public String getTag() {
        return this.bo.getTag();
    }

    @Override
    public int getIndex() {
        return this.bo.getIndex();
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String getSubject() {
        // The subject is the config name two levels above the broker, whereas clusterName comes
        // from one level above.
        return this.broker.getParentModel().getParentModel().getCfg().getName();
    }

    public ProducerModel findProducer(String tag, int index) throws MsgFrameClientException {
        return this.broker.findProducer(tag, index);
    }


    public BrokerModel getBroker() {
        return broker;
    }

    public DestinationInfo getDestinationInfo() {
        return bo;
    }

    @Override
    public String toString() {
        return "集群：" + clusterName
                + " 主题：" + this.bo.getSubjectName()
                + " url：" + url
                + " 物理地址：" + this.bo.toString()
                ;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the toString text, so instances with the same cluster, subject,
        // url and destination text hash alike; equals is not overridden in this class.
        return this.toString().hashCode();
    }


}
