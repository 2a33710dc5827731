/*
 * Contract for modules that handle a file path with properties and return properties.
 */
package com.me.itomagent.remotecollector.datatransfer.fw;

import java.util.Properties;

public interface ModuleFileProcessorIfc {

    public Properties processFile(Properties properties, String strFilePath);

    public int getModuleID();

    void shutDown();

}
