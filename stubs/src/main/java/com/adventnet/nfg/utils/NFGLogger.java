// Stand-in for the maker's packet-sensor logger: gives the logger named after this class (the one NPSService
// uses) its own log files, logs/nfg_log<n>.txt, instead of the parent handlers.
package com.adventnet.nfg.utils;

import com.me.itomagent.remotecollector.fw.RCFileConstants;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class NFGLogger {

    private static NFGLogger instance = null;
    // kept here so the configured logger is not garbage collected
    private final Logger logger = Logger.getLogger(NFGLogger.class.getName());

    private NFGLogger() {
        try {
            File logsDir = new File(RCFileConstants.LOGS_DIR);
            logsDir.mkdirs();
            FileHandler handler = new FileHandler(logsDir.getPath() + File.separator + "nfg_log%g.txt", 5 * 1024 * 1024, 5, true);
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
            logger.setUseParentHandlers(false);
        } catch (Exception ex) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Could not create the NFG log file", ex);
        }
    }

    public static synchronized NFGLogger getInstance() {
        if (instance == null) {
            instance = new NFGLogger();
        }
        return instance;
    }
}
