// Stand-in for the maker's deep packet inspection engine (native in the product): this one only logs that it
// started on the network interface named by SENSOR_NIC.
package com.adventnet.dpi.jni;

import com.adventnet.nfg.utils.NFGLogger;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DPIJNI {

    public static void start() {
        Logger.getLogger(NFGLogger.class.getName()).log(Level.INFO, "DPIJNI started on NIC " + RemoteCollectorUtil.getRCProp().getProperty("SENSOR_NIC"));
    }
}
