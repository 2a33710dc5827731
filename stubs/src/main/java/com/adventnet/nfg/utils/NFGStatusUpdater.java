// Stand-in for the maker's status updater: sends the NFGServlet heartbeat (operation 2) every five minutes
// on a daemon timer.
package com.adventnet.nfg.utils;

import com.adventnet.nfg.request.NFGServletComm;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NFGStatusUpdater {

    private static final long INTERVAL_MS = 5 * 60 * 1000L;
    private static Timer timer = null;

    public static synchronized void init() {
        if (timer != null) {
            return;
        }
        timer = new Timer("NFGStatusUpdater", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    NFGServletComm.getInstance().performOperation(2);
                } catch (Exception e) {
                    Logger.getLogger("rcerr").log(Level.SEVERE, "NFGStatusUpdater : heartbeat failed : " + e.getMessage(), e);
                }
            }
        }, INTERVAL_MS, INTERVAL_MS);
    }
}
