/*
 * Lazily builds a process-wide singleton. The first getInstance call parses the configuration,
 * stores it in a static field, and creates a SubjectModel for each queue and topic, keyed by
 * destination name. SubjectModel construction reads that static configuration back through getCfg
 * to find its cluster entries, so cfg must be assigned before any subject is built. Later lookups
 * go through findDestination. configMap is a separate public static map that nothing here reads or
 * writes.
 */
package com.ai.aif.msgframe.common.model.impl;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.ai.aif.msgframe.common.util.AmberUtil;
import com.ai.aif.msgframe.common.util.Constants;
import com.asiainfo.msgframe.Destination;
import com.asiainfo.msgframe.Destinations;
import com.asiainfo.msgframe.MsgframeCfg;
import com.asiainfo.msgframe.MsgframeCfgDocument;

/**
 * 容器：加载 msgframe-config.xml，为每个队列和主题建立 SubjectModel
 */
public class ContainerModel implements IMsgframeModel {
    private static final Logger log = LoggerFactory.getLogger(ContainerModel.class);

    /**
     * 远程下发的配置内容，键为配置名（如 destination-rule）
     */
    public static Map<String, String> configMap = new ConcurrentHashMap<String, String>();

    private static volatile MsgframeCfg cfg;

    private static ContainerModel instance;

    private final Map<String, SubjectModel> subjects = new ConcurrentHashMap<String, SubjectModel>();

    private ContainerModel() {
    }

    /**
     * Synchronized so only one thread parses and builds. If any step throws, instance stays null
     * and the next call retries from scratch, though cfg may already hold the parsed
     * configuration.
     */
    public static synchronized ContainerModel getInstance() throws MsgFrameClientException {
        if (instance == null) {
            // Assigned before the subjects are built because SubjectModel.findClusterCfg reads it
            // through getCfg.
            cfg = loadCfg();
            ContainerModel container = new ContainerModel();
            Destinations destinations = cfg.getDestinations();
            for (Destination destination : destinations.getQueueArray()) {
                // Topics are put after queues, so a topic with the same name as a queue replaces
                // that queue's entry.
                container.subjects.put(destination.getName(), new SubjectModel(container, destination));
            }
            for (Destination destination : destinations.getTopicArray()) {
                container.subjects.put(destination.getName(), new SubjectModel(container, destination));
            }
            // The container is published only after every subject is built, so a failure during
            // building never leaves a half-filled instance.
            instance = container;
        }
        return instance;
    }

    /**
     * amber 方式从配置中心读取，否则读取类路径上的 msgframe-config.xml
     */
    private static MsgframeCfg loadCfg() throws MsgFrameClientException {
        try {
            InputStream is;
            // The amber path is taken only when the system property msgframe.config.type equals
            // Constants.CONFIG_AMBER; the stream then comes from the location in
            // msgframe.config.path.
            if (Constants.CONFIG_AMBER.equals(System.getProperty("msgframe.config.type"))) {
                AmberUtil.initEnvironmentConfig();
                is = GetFilesPathValue.getInstance().getInputStreamConfig(System.getProperty("msgframe.config.path"), "UTF-8");
            } else {
                is = Thread.currentThread().getContextClassLoader().getResourceAsStream("msgframe-config.xml");
            }
            // getResourceAsStream returns null for a missing resource, which is turned into a
            // clear error here instead of a parse failure.
            if (is == null) {
                throw new MsgFrameClientException("无法读取msgframe-config.xml配置文件");
            }
            try {
                log.info("加载msgframe-config.xml配置");
                return MsgframeCfgDocument.Factory.parse(is).getMsgframeCfg();
            } finally {
                // The stream is closed whether parsing succeeds or throws.
                is.close();
            }
        } catch (MsgFrameClientException e) {
            // Rethrown unchanged so the missing-file message is not wrapped a second time; every
            // other failure is wrapped below.
            throw e;
        } catch (Exception e) {
            throw new MsgFrameClientException("加载msgframe-config.xml失败", e);
        }
    }

    /**
     * Returns null until the first getInstance call has loaded the configuration.
     */
    public static MsgframeCfg getCfg() {
        return cfg;
    }

    public SubjectModel findDestination(String subject) {
        // Both a null name and an unknown name yield null, so callers must check the result.
        return subject == null ? null : subjects.get(subject);
    }
}
