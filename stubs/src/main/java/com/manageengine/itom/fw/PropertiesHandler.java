// Stand-in for the maker's framework properties holder: keeps the module properties it is given and whether
// this process is a remote poller.
package com.manageengine.itom.fw;

import java.util.Properties;

public class PropertiesHandler {

    public static boolean isRemotePoller = false;

    private static PropertiesHandler instance = null;
    private final Properties properties = new Properties();

    private PropertiesHandler() {
    }

    public static synchronized PropertiesHandler getInstance() {
        if (instance == null) {
            instance = new PropertiesHandler();
        }
        return instance;
    }

    public void loadProperties(Properties props) {
        properties.putAll(props);
    }
}
