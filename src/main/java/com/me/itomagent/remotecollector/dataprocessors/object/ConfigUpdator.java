/*
 * Applies configuration commands pushed from the server under FW_CONFIG_DATA. processData
 * dispatches on the container's request type. LOGUPDATE changes the logger level, GETLOGFILE
 * gathers the files in LOGS_DIR and sends them back through the server communication API, and
 * FAILOVER rewrites the server connection settings and, in some cases, sets
 * ServerSessionHandler.failOver. The singleton registers itself with the module registry when
 * getInstance first creates it.
 */
package com.me.itomagent.remotecollector.dataprocessors.object;

import com.me.itomagent.remotecollector.datatransfer.fw.DataPriorityID;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleRegistrationID;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.fw.RCFileConstants;
import com.me.itomagent.remotecollector.log.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigUpdator implements ModuleDataProcessorIfc {

    private static final Logger LOGGER = LogManager.getInstance().getLogger("rcout");
    private static ConfigUpdator instance = null;

    private ConfigUpdator() {
        try {
            // Registration errors are swallowed, so getInstance returns an instance whether or not
            // it was registered.
            ModuleRegistryHandler.registerForProcessing(ModuleRegistrationID.FW_CONFIG_DATA, this);
        } catch (Exception e) {
        }
    }

    public synchronized static ConfigUpdator getInstance() {
        if (instance == null) {
            instance = new ConfigUpdator();
        }
        return instance;
    }

    /**
     * The request type must be non-null, since switching on a null String throws
     * NullPointerException. Unknown types do nothing, and the result is null in every case.
     */
    @Override
    public Properties processData(DataContainer object) throws Exception {
        String request = object.getRequestType();
        switch (request) {
            case "LOGUPDATE":
                Properties prop = (Properties) object.getObjectData();
                String level = prop.getProperty("LOGLEVEL");
                LOGGER.info("Log Level Updated to : " + level);
                Level levelInPoller = Level.INFO;
                // Only the exact string DEBUG maps to FINE, and any other value, such as WARN,
                // falls back to INFO. LOGLEVEL must be present, because equals is called on it.
                if (level.equals("DEBUG")) {
                    levelInPoller = Level.FINE;
                }
                LogManager.getInstance().updateLoggerLevel(levelInPoller);
                break;
            case "GETLOGFILE":
                LOGGER.info("Received request for logs");
                this.sendLogsFile();
                break;

            case "FAILOVER":
                Properties failoverProp = (Properties) object.getObjectData();
                String isFailover = failoverProp.getProperty("isFailover");
                String isPrimaryServer = failoverProp.getProperty("isPrimaryServer");
                // Both flags default to false when absent and are compared case-insensitively, so
                // TRUE and true both count.
                boolean isMickeyFOS = failoverProp.getProperty("isMickeyFOS", "false").equalsIgnoreCase("true");
                boolean isOldFOS = failoverProp.getProperty("oldFOS", "false").equalsIgnoreCase("true");

                LOGGER.info("Received Failover request from server, isFailover: " + isFailover + ", isPrimaryServer: " + isPrimaryServer + " failoverProp :: " + failoverProp);
                // The Mickey format is checked first and wins when both flags are set; with
                // neither flag set, the request is only logged.
                if (isMickeyFOS == true) {
                    String commonIPorHost = failoverProp.getProperty("commonIPorHost");
                    // With a common IP or host, only the host is updated, leaving ports and the
                    // secondary host null and failOver unchanged. Otherwise the single Port value
                    // fills both port arguments and failOver is set.
                    if (commonIPorHost != null) {
                        ObjectHolder.getServerCommAPI().updateConfServerFile(null, commonIPorHost, null, null);
                    } else {
                        String primaryHost = failoverProp.getProperty("PrimaryHost");
                        String primaryPort = failoverProp.getProperty("Port");
                        String secondaryHost = failoverProp.getProperty("SecondaryHost");

                        ObjectHolder.getServerCommAPI().updateConfServerFile(primaryPort, primaryHost, primaryPort, secondaryHost);
                        ServerSessionHandler.failOver = true;
                    }
                } else if (isOldFOS) {
                    // Here each server entry is a nested Properties object, so it is read with get
                    // and cast, since getProperty returns null for non-String values. Both entries
                    // must be present, or the getProperty calls on null throw.
                    Properties primaryProps = (Properties) failoverProp.get("Primary Server");
                    Properties standbyProps = (Properties) failoverProp.get("Secondary Server");

                    String primaryHost = primaryProps.getProperty("Host");
                    String primaryPort = primaryProps.getProperty("Port");
                    String secondaryHost = standbyProps.getProperty("Host");
                    String secondaryPort = standbyProps.getProperty("Port");

                    ObjectHolder.getServerCommAPI().updateConfServerFile(primaryPort, primaryHost, secondaryPort, secondaryHost);
                    ServerSessionHandler.failOver = true;

                }
                break;
        }

        return null;
    }

    @Override
    public DataContainer processOnDemandData(DataContainer object) throws Exception {
        return null;
    }

    @Override
    public int getModuleID() {
        return ModuleRegistrationID.FW_CONFIG_DATA;
    }

    @Override
    public void shutDown() {

    }

    public void sendLogsFile() throws Exception {
        //Collects the log files and sends them to the server.
        List fileToBeZipped = getLogFiles();
        LOGGER.info("Sending logs file to server :: " + fileToBeZipped);

        // getLogFiles may return null, and that value is passed on to copyAndSendHPFile as it is.
        ObjectHolder.getServerCommAPI().copyAndSendHPFile(fileToBeZipped, "Logs", ModuleRegistrationID.LOGS_FILE, DataPriorityID.HIGHPRIORITY);
    }

    /**
     * Collects the absolute paths of regular files lying directly in LOGS_DIR and skips subfolders
     * and their contents. If the directory is missing or unreadable, listFiles returns null, the
     * loop throws, and the method returns null instead of an empty list.
     */
    private List getLogFiles() {

        List filesTobeZipped = new ArrayList();
        File f = null;

        try {
            f = new File(RCFileConstants.LOGS_DIR);
            File[] curFile = f.listFiles();

            for (File file : curFile) {
                if (!file.isDirectory()) {
                    filesTobeZipped.add(file.getAbsolutePath());
                }
            }
            return filesTobeZipped;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

}
