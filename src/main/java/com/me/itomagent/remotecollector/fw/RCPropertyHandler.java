package com.me.itomagent.remotecollector.fw;

import java.util.Properties;

public class RCPropertyHandler {

    private static RCPropertyHandler instance = null;

    private final Properties moduleProps = new Properties();

    private RCPropertyHandler() {
    }

    public static synchronized RCPropertyHandler getInstance() {
        if (instance == null) {
            instance = new RCPropertyHandler();
        }
        return instance;
    }

    public void loadProperties(Properties props) {
        if (props != null) {
            moduleProps.putAll(props);
        }
    }
}
