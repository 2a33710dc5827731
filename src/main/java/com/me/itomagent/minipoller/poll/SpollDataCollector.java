package com.me.itomagent.minipoller.poll;

import com.me.itomagent.cache.DeviceCacheHandler;
import com.me.itomagent.remotecollector.datatransfer.fw.DataPriorityID;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleRegistrationID;
import com.me.itomagent.remotecollector.fw.ObjectHolder;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SpollDataCollector {

    private static final Logger LOGGER = Logger.getLogger("rcout");
    private static final int TIMEOUT_MS = 3000;
    private static final String[] ADDRESS_KEYS = {"ipAddress", "name", "hostName", "displayName"};
    private static SpollDataCollector instance = null;

    private SpollDataCollector() {
    }

    public static synchronized SpollDataCollector getInstance() {
        if (instance == null) {
            instance = new SpollDataCollector();
        }
        return instance;
    }

    // On-demand UPDATESTATUS: poll now and send at once.
    public void updateDeviceStatus(Long moid, Properties userProps) {
        send(pollStatus(moid), DataPriorityID.SEND_IMMEDIATE_WITHOUT_STORE, moid, "UPDATESTATUS", userProps);
    }

    // Scheduled status poll.
    public void pollDevice(Long moid) {
        send(pollStatus(moid), DataPriorityID.HIGHPRIORITY, moid, "STATUSPOLL", null);
    }

    private Properties pollStatus(Long moid) {
        Properties status = new Properties();
        status.setProperty("moid", String.valueOf(moid));
        status.setProperty("ipAddress", "");
        status.setProperty("status", "UNKNOWN");
        String address = getAddress(DeviceCacheHandler.getInstance().getDevice(moid));
        if (address != null) {
            status.setProperty("ipAddress", address);
            String result = "DOWN";
            try {
                InetAddress inetAddress = InetAddress.getByName(address);
                status.setProperty("ipAddress", inetAddress.getHostAddress());
                if (inetAddress.isReachable(TIMEOUT_MS)) {
                    result = "UP";
                }
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "SpollDataCollector :: " + address + " of device " + moid + " does not answer : " + e.getMessage());
            }
            status.setProperty("status", result);
        } else {
            LOGGER.log(Level.INFO, "SpollDataCollector :: device {0} is not in the cache or has no address", moid);
        }
        status.setProperty("pollTime", String.valueOf(System.currentTimeMillis()));
        return status;
    }

    private String getAddress(Map device) {
        if (device == null) {
            return null;
        }
        for (String key : ADDRESS_KEYS) {
            Object value = device.get(key);
            if (value != null && !String.valueOf(value).trim().isEmpty()) {
                return String.valueOf(value).trim();
            }
        }
        return null;
    }

    private void send(Properties status, int priority, Long moid, String requestType, Properties userProps) {
        try {
            LOGGER.log(Level.FINE, "SpollDataCollector :: sending status {0}", status);
            ObjectHolder.getServerCommAPI().sendData(status, ModuleRegistrationID.POLL_DATA, priority, String.valueOf(moid), requestType, "POLL_DATA", userProps);
        } catch (Exception e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "SpollDataCollector :: error while sending status of device " + moid, e);
        }
    }
}
