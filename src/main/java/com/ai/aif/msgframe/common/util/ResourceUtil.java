/*
 * A single static helper that loads a properties file through the context class loader.
 */
package com.ai.aif.msgframe.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * 读取类路径上的属性文件，文件不存在时返回空属性
     */
    public static Properties parse(String name) throws IOException {
        Properties props = new Properties();
        // A missing resource yields null and an empty Properties object; when it exists, the
        // stream is closed even if load throws, and the IOException propagates.
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        if (is != null) {
            try {
                props.load(is);
            } finally {
                is.close();
            }
        }
        return props;
    }
}
