// Stand-in for the maker's deep packet inspection data sender (native in the product): this one only logs that it
// started on the network interface named by SENSOR_NIC.
package com.adventnet.dpi.utils;

import com.adventnet.nfg.utils.NFGLogger;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DPIDataSender {

    public static void init() {
        Logger.getLogger(NFGLogger.class.getName()).log(Level.INFO, "DPIDataSender started on NIC " + RemoteCollectorUtil.getRCProp().getProperty("SENSOR_NIC"));
    }
}
