package com.me.itomagent.remotecollector.upgrade;

import com.me.itomagent.remotecollector.datatransfer.fw.DataPriorityID;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleRegistrationID;
import com.me.itomagent.remotecollector.deploy.RCDeployerStatusConstants;
import com.me.itomagent.remotecollector.fw.ObjectHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeStatusHandler {

    private static final Logger LOGGER = Logger.getLogger("rcout");

    private static final Map<String, Integer> STATUS_CODES = new HashMap<>();

    static {
        STATUS_CODES.put("FILE RECEIVED", RCDeployerStatusConstants.DEPLOYER_RECEIVED_IN_RC);
        STATUS_CODES.put("POLLER READY TO UPGRADE", RCDeployerStatusConstants.RC_READY_FOR_UPGRADE);
        STATUS_CODES.put("INVALID FILE RECEIVED", RCDeployerStatusConstants.INVALID_PPM);
        STATUS_CODES.put("INSUFFICIENT DISK SPACE", RCDeployerStatusConstants.UF_RC_NO_SPACE);
        STATUS_CODES.put("FILE DOWNLOAD FAILED", RCDeployerStatusConstants.DEPLOYER_PUSH_FAILED_IN_RC);
        STATUS_CODES.put("UPGRADE FOLDER MISSING", RCDeployerStatusConstants.UF_RC_INSTALLATION_FOLDER_MISSING);
        STATUS_CODES.put("UPGRADE FILE MISSING", RCDeployerStatusConstants.UF_RC_BINARIES_MISSING);
        STATUS_CODES.put("UPGRADE WILL BE STARTED", RCDeployerStatusConstants.RC_UPGRADE_WILL_BE_STARTED);
        STATUS_CODES.put("UPGRADE FAILED", RCDeployerStatusConstants.UPGRADE_FAILED);
    }

    private static UpgradeStatusHandler instance = null;

    private UpgradeStatusHandler() {
    }

    public static synchronized UpgradeStatusHandler getInstance() {
        if (instance == null) {
            instance = new UpgradeStatusHandler();
        }
        return instance;
    }

    public void sendStatusToServer(String status) {
        Integer code = STATUS_CODES.get(status);
        if (code == null) {
            LOGGER.log(Level.WARNING, "UpgradeStatusHandler : unknown upgrade status, not sent: {0}", status);
            return;
        }
        Properties props = new Properties();
        props.setProperty("STATUS", status);
        props.setProperty("STATUS_CODE", String.valueOf(code));
        try {
            boolean sent = ObjectHolder.getServerCommAPI().sendData(props, ModuleRegistrationID.UPGRADE,
                    DataPriorityID.HIGHPRIORITY, "UPGRADE_STATUS", "UPGRADE_STATUS", "UPGRADE");
            LOGGER.log(Level.INFO, "UpgradeStatusHandler : status {0} ({1}) handed over: {2}", new Object[]{status, code, sent});
        } catch (Exception e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "UpgradeStatusHandler : could not send upgrade status " + status, e);
        }
    }
}
