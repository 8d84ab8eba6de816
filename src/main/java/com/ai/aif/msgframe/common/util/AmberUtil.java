/*
 * Fills three msgframe file-path system properties before configuration is read, and holds two
 * process-wide flags. For each property, an existing non-blank system value wins, then the value
 * in amber.properties, then a built-in file name.
 */
package com.ai.aif.msgframe.common.util;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class AmberUtil {
    /**
     * Both flags start false and are shared static instances; the getters return the objects
     * themselves, so callers change them in place, for example with compareAndSet.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final AtomicBoolean isConsumed = new AtomicBoolean(false);

    // 初始化环境配置
    public static void initEnvironmentConfig() throws Exception {
        Properties props = ResourceUtil.parse("amber.properties");
        String msgframeConfigPath = props.getProperty("msgframe.config.path");
        String destinationRulePath = props.getProperty("msgframe.destinationRule.path");
        String msgframePropertiesPath = props.getProperty("msgframe.properties.path");
        // Example: with no system property set and msgframe.config.path blank in amber.properties,
        // the property becomes msgframe-config.xml, while a value already set with -D is kept as
        // is.
        if (null == System.getProperty("msgframe.config.path")
                || 0 == System.getProperty("msgframe.config.path").trim().length()) {
            if (null == msgframeConfigPath || 0 == msgframeConfigPath.trim().length()) {
                System.setProperty("msgframe.config.path", "msgframe-config.xml");
            } else {
                System.setProperty("msgframe.config.path", msgframeConfigPath);
            }
        }
        if (null == System.getProperty("msgframe.destinationRule.path")
                || 0 == System.getProperty("msgframe.destinationRule.path").trim().length()) {
            if (null == destinationRulePath || 0 == destinationRulePath.trim().length()) {
                System.setProperty("msgframe.destinationRule.path", "destination_rule.xml");
            } else {
                System.setProperty("msgframe.destinationRule.path", destinationRulePath);
            }
        }
        if (null == System.getProperty("msgframe.properties.path")
                || 0 == System.getProperty("msgframe.properties.path").trim().length()) {
            if (null == msgframePropertiesPath || 0 == msgframePropertiesPath.trim().length()) {
                System.setProperty("msgframe.properties.path", "msgframe.properties");
            } else {
                System.setProperty("msgframe.properties.path", msgframePropertiesPath);
            }
        }
    }

    public static AtomicBoolean getInitialized() {
        return initialized;
    }

    public static AtomicBoolean getIsconsumed() {
        return isConsumed;
    }
}
