/*
 * Stand-in for the config-centre client, which is not available here. It serves the named
 * configuration file from a local folder given by the system property "amber.config.dir"
 * (the working directory when unset).
 */
package com.ai.aif.amber.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GetFilesPathValue {
    private static final GetFilesPathValue INSTANCE = new GetFilesPathValue();

    private GetFilesPathValue() {
    }

    public static GetFilesPathValue getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the file at path inside the config folder; the caller decodes it with encoding.
     */
    public InputStream getInputStreamConfig(String path, String encoding) throws IOException {
        return new FileInputStream(new File(System.getProperty("amber.config.dir", "."), path));
    }
}
