// Stand-in for the maker's hardware monitoring utility: keeps the global hardware properties the server sends.
package com.manageengine.itom.DeviceMetricsDiscovery;

import java.util.Properties;

public class HardwareSensorUtil {

    private static Properties globalHardwareProp = new Properties();

    public static void setGlobalHardwareProp(Properties props) {
        globalHardwareProp = props;
    }
}
