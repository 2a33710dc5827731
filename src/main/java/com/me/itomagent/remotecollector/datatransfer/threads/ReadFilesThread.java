/*
 * Polls the server for incoming files on a one-minute cycle: the constructor arms the first run
 * and every run arms the next one from its finally block. A run fetches only while the shared
 * ServerSessionHandler.main_server_status flag is true. A CommunicationException clears that flag
 * and reports a general failure, so later runs skip fetching until the flag is true again.
 * shutDown sets the local flag that stops re-arming, shuts the scheduler and persists the queue,
 * which this class touches only there.
 */
package com.me.itomagent.remotecollector.datatransfer.threads;

import com.me.itomagent.remotecollector.communication.fw.CommunicationException;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSession;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.queue.ITOMQueueIfc;
import com.me.itomagent.remotecollector.scheduler.ScheduleManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReadFilesThread extends Thread {
    ScheduleManager readFileScheduler = null;
    ITOMQueueIfc queue=null;
    boolean shutdown = false;

    public ReadFilesThread(ITOMQueueIfc queue) {
        this.queue = queue;
        if(readFileScheduler == null) {
            readFileScheduler = new ScheduleManager("ReadFileThread", 1);
        }
        schedule();
    }

    private void schedule() {
        if(shutdown) {
            Logger.getLogger("rcout").log(Level.INFO, "ReadFilesThread : Shutdown is called. So, not scheduling the thread.");
            return;
        }
        // The next run is 60 × 1000 = 60000 ms after the current one ends, so runs are spaced by a
        // minute plus the time the fetch took.
        long time = System.currentTimeMillis() + 60 * 1000;
        readFileScheduler.schedule(this, time);
    }

    @Override
    public void run() {
        try {
            if(ServerSessionHandler.main_server_status) {
                readFileFromServer();
            }
        } catch (Throwable exp) {
            Logger.getLogger("rcout").log(Level.SEVERE, "ReadFilesThread : Exception in reading files from server : "+exp.getMessage(), exp);
        } finally {
            // Placed in finally so that even an Error from the fetch keeps the polling cycle
            // going.
            schedule();
        }
    }

    public void readFileFromServer() {
        try {
            String filename = ServerSession.commIfc.receiveFiles();
            Logger.getLogger("rcout").log(Level.FINE, "Received File Name from Server : "+filename);
        } catch(CommunicationException e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "ReadFilesThread : CommunicationException in reading files from server : "+e.getMessage(), e);
            // Clearing the shared flag also makes the data threads skip their sending until it is
            // set true again.
            ServerSessionHandler.main_server_status = false;
            ServerSessionHandler.getInstance().generalFailure(e.getMessage(),true);
        }
    }

    public void shutDown() {
        shutdown = true;
        if(readFileScheduler != null) {
            readFileScheduler.shutdown();
        }
        queue.persistData();
        Logger.getLogger("rcout").log(Level.INFO, "ReadFilesThread : Shutdown called.");
    }
}
