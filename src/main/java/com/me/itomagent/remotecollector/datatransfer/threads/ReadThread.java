/*
 * Reads DataContainer objects from the server every five seconds and hands each non-null one to
 * the current session's publish method. The constructor arms the first run and each run arms the
 * next. Reading happens only while the shared main_server_status flag is true at run time. A
 * CommunicationException clears that flag and reports a general failure, after which runs keep
 * firing but do no reading.
 */
package com.me.itomagent.remotecollector.datatransfer.threads;

import com.me.itomagent.remotecollector.communication.fw.CommunicationException;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSession;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.scheduler.ScheduleManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReadThread extends Thread {
    ScheduleManager readScheduler = null;

    public ReadThread() {
        if(readScheduler == null) {
            readScheduler = new ScheduleManager("ReadThread", 1);
        }
        schedule();
    }

    private void schedule() {
        long time = System.currentTimeMillis() + 5 * 1000;
        readScheduler.schedule(this, time);
    }

    @Override
    public void run() {
        try {
            if(ServerSessionHandler.main_server_status) {
                readDataFromServer();
            }
        } catch (Throwable e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "ReadThread : Exception in reading data from server : " + e.getMessage(), e);
        }
        // Outside the try but after a catch of Throwable, so rescheduling happens on every path;
        // spacing is 5 × 1000 = 5000 ms after the run ends.
        schedule();
    }

    private void readDataFromServer() {
        try {
            DataContainer receivedDC = ServerSession.commIfc.readObject();
            if(receivedDC != null) {
                ServerSessionHandler.getInstance().getSession().publish(receivedDC);
            }
        } catch(CommunicationException e) {
            ServerSessionHandler.main_server_status = false;
            ServerSessionHandler.getInstance().generalFailure(e.getMessage(),true);
        }
    }

    /**
     * This class keeps no shutdown flag of its own; stopping rests on the scheduler shutdown
     * alone.
     */
    public void shutDown() {
        Logger.getLogger("rcout").log(Level.INFO, "ReadThread : ReadThread shutDown called.");
        if(readScheduler != null) {
            readScheduler.shutdown();
        }
    }
}
