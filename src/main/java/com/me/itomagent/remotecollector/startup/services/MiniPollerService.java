/*
 * Starts the poller role of the remote collector once the main server session reports that it is
 * up. startServer blocks, polling a static status flag once a second. On Windows it then compares
 * SHA-256 checksums of two DLL files against expected constants and refuses to start on a
 * mismatch. On success it marks the properties handler as a remote poller and creates the
 * data-request and discovery handler singletons. isStarted becomes true on every normal return,
 * including when the poller is disabled or a checksum mismatches, so it reports that startup
 * finished rather than that polling runs.
 */
package com.me.itomagent.remotecollector.startup.services;

import com.manageengine.itom.fw.PropertiesHandler;
import com.me.itomagent.remotecollector.communication.Utils;
import com.me.itomagent.remotecollector.dataprocessors.object.DataRequestProcessingHandler;
import com.me.itomagent.remotecollector.dataprocessors.object.DiscoveryProcessingHandler;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.fw.RCFileConstants;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;
import com.me.itomagent.remotecollector.startup.fw.ServiceInterface;

import java.io.File;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MiniPollerService implements ServiceInterface {

    private static final Logger STARTUP_LOG = Logger.getLogger("startup");
    /**
     * Read by the startup framework through isStarted(); it stays false only if startServer
     * throws.
     */
    private boolean isStarted = false;

    @Override
    public void startServer(String[] args) throws Exception {
        try {
            if (!RemoteCollectorUtil.isPoller) {
                STARTUP_LOG.log(Level.INFO, "OPM Poller is not enabled. So, OPM Poller is not started");
                isStarted = true;
                return;
            }
            
            // There is no timeout here. Startup waits until another component sets
            // main_server_status, and exceptions thrown by the sleep, interruption included, are
            // ignored.
            while(!ServerSessionHandler.main_server_status){
                STARTUP_LOG.log(Level.INFO, "Main Server is not up. So, OPM Poller is not started yet...");
                try{
                  Thread.sleep(1000);  
                }
                catch(Exception e){}
            }
            
            // DLL checksum verification (Windows only)
            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
            if (isWindows) 
            {
                STARTUP_LOG.log(Level.SEVERE, "Checking for file integrity...");
                
                // One digest instance is handed to both checksum calls.
                MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
                
                File availFile = new File(RCFileConstants.AVAIL_DLL);
                // A missing DLL skips its check; only a file that is present with a different
                // checksum stops startup.
                if (availFile.exists()) {
                    String availChecksum = Utils.getFileChecksum(sha256Digest, availFile);

                    if (!availChecksum.equals(RCFileConstants.AVAIL_DLL_CHECKSUM)) {
                            STARTUP_LOG.log(Level.SEVERE, RCFileConstants.AVAIL_DLL + " is tampered. Please replace the file with original one. Not starting Mini Poller Service.");
                            isStarted = true;
                            return;
                    }
                }
                
                File wmiFile = new File(RCFileConstants.WMI_DLL);
                if (wmiFile.exists()) {
                    String wmiChecksum = Utils.getFileChecksum(sha256Digest, wmiFile);
                    if (!wmiChecksum.equals(RCFileConstants.WMI_DLL_CHECKSUM)) {
                            STARTUP_LOG.log(Level.SEVERE, RCFileConstants.WMI_DLL + " is tampered. Please replace the file with original one. Not starting Mini Poller Service.");
                            isStarted = true;
                            return;
                    }
                }
                
                STARTUP_LOG.log(Level.SEVERE, "File integrity scan completed.");
            }
            
            STARTUP_LOG.log(Level.INFO, "OPM Poller is started...");
            
            // Set only after the integrity checks have passed or been skipped on non-Windows
            // systems.
            PropertiesHandler.isRemotePoller = true;

            DataRequestProcessingHandler.getInstance();
            DiscoveryProcessingHandler.getInstance();

            isStarted = true;
        } catch (Exception e) {
            // The stack trace is printed and the exception rethrown so the caller still sees the
            // failure, leaving isStarted false.
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void shutDown() {

    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

}
