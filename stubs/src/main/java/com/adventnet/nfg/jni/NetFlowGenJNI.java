// Stand-in for the maker's NetFlow generator engine (native in the product): this one only logs that it
// started on the network interface named by SENSOR_NIC.
package com.adventnet.nfg.jni;

import com.adventnet.nfg.utils.NFGLogger;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NetFlowGenJNI {

    public static void start() {
        Logger.getLogger(NFGLogger.class.getName()).log(Level.INFO, "NetFlowGenJNI started on NIC " + RemoteCollectorUtil.getRCProp().getProperty("SENSOR_NIC"));
    }
}
