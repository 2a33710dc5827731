/*
 * Brings up the collector's core framework in a fixed order inside startServer. A pending upgrade
 * lock file can end the process before anything else starts. Otherwise it updates the registry and
 * registers or sends a heartbeat to the NFA server through NFGServletComm, alternating between
 * primary and standby hosts on retries. It then blocks until the server comm API reports a valid
 * agent, and only after that installs the security implementation, starts the system monitor and
 * creates the handler singletons. shutDown flags the comm API as shutting down and then stops the
 * server session handler.
 */
package com.me.itomagent.remotecollector.startup.services;

import com.adventnet.nfg.request.NFGServletComm;
import com.adventnet.nfg.utils.NFGLogger;
import com.adventnet.nfg.utils.NFGStatusUpdater;
import com.me.itomagent.cache.ITOMCache;
import com.me.itomagent.common.util.CommonUtil;
import com.me.itomagent.remotecollector.dataprocessors.file.UpgradeFileHandler;
import com.me.itomagent.remotecollector.dataprocessors.object.ConfigUpdator;
import com.me.itomagent.remotecollector.dataprocessors.object.NPSConfigUpdator;
import com.me.itomagent.remotecollector.dataprocessors.object.OnDemandRequestHandler;
import com.me.itomagent.remotecollector.dataprocessors.object.UpgradeConfigHandler;
import com.me.itomagent.remotecollector.datatransfer.filehandler.FileProcessingHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DCSecurityImpl;
import com.me.itomagent.remotecollector.datatransfer.object.DCSecurityUtil;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.fw.RCFileConstants;
import com.me.itomagent.remotecollector.fw.RCSystemMonitor;
import com.me.itomagent.remotecollector.fw.RegistryUpdator;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;
import com.me.itomagent.remotecollector.log.LogManager;
import com.me.itomagent.remotecollector.startup.fw.ServiceInterface;
import com.me.itomagent.remotecollector.upgrade.UpgradeStatusHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCFrameworkService implements ServiceInterface {

    private static final Logger STARTUP_LOG = LogManager.getInstance().getLogger("startup");
    private boolean isStarted = false;

    @Override
    public void startServer(String[] otherParams) throws Exception {
        // Runs before every other step; when the upgrade lock exists this normally ends the JVM,
        // and the steps below never run.
        checkAndStartUpgrade();

        RegistryUpdator.updateRegistry();

        NFGLogger.getInstance();
        // Blocks until NFA registration or heartbeat succeeds, or until the thread is interrupted.
        initNFG();

        NFGStatusUpdater.init();
        CommonUtil.getInstance().setIsRemoteCollector(true);
        CommonUtil.getInstance().setRootDir(RCFileConstants.rootDir);

        if (ObjectHolder.getServerCommAPI() == null) {
            STARTUP_LOG.log(Level.INFO, "ObjectHolder.getServerCommAPI() is null");
            ObjectHolder.getServerCommAPI();
        }

        boolean isValid = false;
        // Polls with no limit. The 3-second sleep also runs once after the agent becomes valid, so
        // startup always spends at least 3 seconds here.
        while (!isValid) {
            isValid = ObjectHolder.getServerCommAPI().isValidAgent();
            STARTUP_LOG.log(Level.SEVERE, "Waiting 3 Secs to  be valid...");
            Thread.sleep(3000);
        }
        STARTUP_LOG.log(Level.INFO, "Agent is valid : " + isValid);
        ObjectHolder.getServerCommAPI().setFileDir("archive");
        // The security implementation is installed before the monitor and handler singletons below
        // are created.
        DCSecurityUtil.setSecurityIfc(new DCSecurityImpl());
        new RCSystemMonitor().start();
        ConfigUpdator.getInstance();
        FileProcessingHandler.getInstance();
        UpgradeFileHandler.getInstance();
        UpgradeConfigHandler.getInstance();
        UpgradeStatusHandler.getInstance();
        OnDemandRequestHandler.getInstance();
        NPSConfigUpdator.getInstance();
        ITOMCache.getInstance();
        isStarted = true;
    }

    /**
     * Retries every 10 seconds with no attempt limit. Even retry counts target the primary NFA
     * host and odd ones the standby: attempt 1 goes to the primary, attempt 2 to the standby,
     * attempt 3 to the primary. An interrupt during the wait restores the interrupt flag and
     * returns without success, and startServer carries on.
     */
    private static void initNFG() {
        final int retryIntervalMs = 10_000;
        int retryCount = 0;

        while (true) {
            formURL(retryCount % 2 == 0);

            try {
                // Cold start trusts the certificate through the check-first call and registers
                // (operation 1); warm start trusts it directly and sends a heartbeat (operation
                // 2).
                if (RemoteCollectorUtil.isColdStart()) {
                    Logger.getLogger("startup").log(Level.SEVERE,
                            "[NFG Init] Cold Start - Trusting Certificate and Registering with Server at "
                            + RemoteCollectorUtil.getTargetURL());
                    NFGServletComm.getInstance().checkAndTrustNFACertificate(RemoteCollectorUtil.getTargetURL());
                    // register
                    NFGServletComm.getInstance().performOperation(1);
                } else {
                    Logger.getLogger("startup").log(Level.SEVERE,
                            "[NFG Init] Warm Start - Trusting Certificate and Sending Heartbeat to Server at "
                            + RemoteCollectorUtil.getTargetURL());
                    NFGServletComm.getInstance().trustNFACertificate(RemoteCollectorUtil.getTargetURL());
                    // heartbeat
                    NFGServletComm.getInstance().performOperation(2);
                }
                break; // Success
            } catch (Exception e) {
                retryCount++;
                Logger.getLogger("startup").log(Level.SEVERE,
                        "[NFG Init] Attempt #" + retryCount + " failed: " + e.getMessage(), e);

                try {
                    Thread.sleep(retryIntervalMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    Logger.getLogger("startup").log(Level.SEVERE, "[NFG Init] Retry thread interrupted. Exiting.");
                    break;
                }
            }
        }
    }

    private static void formURL(boolean isActiveNFA) {
        // An empty or absent NFA_STANDBY_HOST_NAME forces the primary host, even on attempts meant
        // for the standby.
        if (isActiveNFA || RemoteCollectorUtil.getRCProp().getProperty("NFA_STANDBY_HOST_NAME", "").equals("")) {

            RemoteCollectorUtil.setTargetURL("https://" + RemoteCollectorUtil.getRCProp().getProperty("NFA_HOST_NAME") + ":" + RemoteCollectorUtil.getRCProp().getProperty("NFA_WEB_PORT") + "/servlets/" + "NFGServlet?");

        } else {
            RemoteCollectorUtil.setTargetURL("https://" + RemoteCollectorUtil.getRCProp().getProperty("NFA_STANDBY_HOST_NAME") + ":" + RemoteCollectorUtil.getRCProp().getProperty("NFA_STANDBY_WEB_PORT") + "/servlets/" + "NFGServlet?");
        }
    }

    @Override
    public void shutDown() {
        // The comm API flag is set before the session handler is stopped.
        ObjectHolder.getServerCommAPI().setShutDown(true);
        ServerSessionHandler.getInstance().shutDown();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    private void checkAndStartUpgrade() throws Exception {
        // The lock file is looked for directly under the root directory.
        if (new File(RCFileConstants.rootDir + File.separator + "startUpgrade.lck").exists()) {
            STARTUP_LOG.log(Level.INFO, "startUpgrade.lck file exists, Upgrade will be started in 30 Secs...");
            try {
                Thread.sleep(30000);
            } catch (Exception e) {
                STARTUP_LOG.log(Level.SEVERE, "Exception while waiting for 30 Secs to start Upgrade", e);
            }
            // The upgrade script starts from the deployer directory after the 30-second wait; an
            // interrupted wait is only logged.
            UpgradeConfigHandler.getInstance().startScript(RCFileConstants.DEPLOY_DIR);
            try {
                Thread.sleep(2000);
                // Exits 2 seconds after launching the script. If that sleep is interrupted, the
                // exception is swallowed, the method returns and startup continues.
                System.exit(0);
            } catch (Exception e) {

            }
        }
    }

}
